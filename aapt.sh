#!/usr/bin/env bash
# Does what the Android Gradle plugin would do before javac: unpacks the AARs that
# dependency:copy put in target/, puts their classes on the class path, and links the
# app's, Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_,
# with the library R classes and the test config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
cap=node_modules/@capacitor/android/capacitor/src/main
cd target
rm -rf lib gen assets
mkdir -p lib gen assets classes test-classes/com/android/tools
res=(-S ../src/main/res -S ../$cap/res)
pkgs=com.getcapacitor.android
for a in aar/*.aar test-aar/*.aar; do
  d=lib/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  out=classes; [[ $a == test-aar/* ]] && out=test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
  done
  if [ -d "$d/res" ] && [[ $a == aar/* ]]; then
    # aapt1 does not know the <id name=".."/> shorthand.
    find "$d/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  fi
done
for j in aar/*.jar; do unzip -qo "$j" -d classes; done
rm -f classes/module-info.class
cp -r ../src/main/assets/. ../$cap/assets/native-bridge.js assets/
# Debian's framework-res.apk is API 29 and lacks android:lStar, which androidx.core declares:
# link against the API 34 framework of Robolectric's android-all instead.
aapt package -f -M ../src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay --non-constant-id \
  -A assets -I sdk/android-all-*.jar -F resources.ap_ -J gen -m --extra-packages $pkgs
# The committed R.java is the app's R.
rm gen/live/ayatquran/app/R.java
cat > test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$root/target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/target/assets
android_custom_package=live.ayatquran.app
END
