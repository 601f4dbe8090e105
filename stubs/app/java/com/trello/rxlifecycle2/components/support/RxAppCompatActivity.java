/*
 * Stand-in for com.trello.rxlifecycle2.components.support.RxAppCompatActivity (rxlifecycle-components
 * 2.x), whose served build extends the old support library's AppCompatActivity. The app calls none
 * of its members, so this only puts the name on top of AndroidX's AppCompatActivity.
 */
package com.trello.rxlifecycle2.components.support;

/**
 * AndroidX AppCompatActivity under the RxLifecycle name; adds nothing.
 */
public class RxAppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
}
