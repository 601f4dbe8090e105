package com.actions.voicebletest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.Button;

import com.actions.voicebletest.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startAppliesChineseByDefaultAndShowsMain() throws Exception {
        Activity main = AndroidHost.launch();
        assertEquals("zh", SharedPreferencesUtil.getSharePerferences("language"));
        assertNotNull(AppApplication.getRxBleClient(main));
        assertEquals("加入", ((Button) main.findViewById(R.id.btn_sure)).getText().toString());
    }
}
