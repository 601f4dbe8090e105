#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources (see pom.xml):
# 1. unpacks the AARs that dependency:copy-dependencies put in target/aar and their classes into
#    target/classes, where Maven's compile and test class paths find them;
# 2. makes R for the app and each AAR with resources, and the resource apk that Robolectric
#    reads, with Debian's aapt;
# 3. writes Robolectric's test_config.properties;
# 4. builds the native stand-ins of stubs/native into target/native.
set -euo pipefail
base=$1
out=$2
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/aar-x" "$out/generated-sources/r"
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir="$out/aar-x/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$out/classes" && jar xf "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf "$out/classes/META-INF"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" \
    -I "$framework" \
    -J "$out/generated-sources/r" \
    -F "$out/resources.ap_" \
    --extra-packages "$extra"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.actions.voicebletest
PROPS

bash "$base/stubs/native/build.sh" "$out/native"
