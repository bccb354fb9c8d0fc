#!/usr/bin/env bash
# Run by Maven after the AARs are copied into target/aar: puts their classes into target/classes, links all
# resources and assets with aapt into target/app.apk for Robolectric, and writes the R classes into target/gen.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
t=$PWD/target
rm -rf "$t/gen" "$t/assets" && mkdir -p "$t/gen" "$t/assets" "$t/classes/com/android/tools"
res=() packages=com.getcapacitor.android
for file in "$t"/aar/*.aar; do
  aar=${file%.aar}/ && rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"; done
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml)
  [ -d "$aar"res ] || continue
  # aapt v1 of Android 10 wants <item type="id">, and lacks the API 31 attribute android:lStar.
  sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"/d' "$aar"res/values*/*.xml 2>/dev/null || true
  res+=(-S "$aar"res)
done
cp "$cap"/assets/* src/main/assets/* "$t/assets"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res -S "$cap"/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$t/assets" -J "$t/gen" -F "$t/app.apk" --extra-packages "$packages"
# The app's own R.java (src/main/java) is the one compiled; aapt gave it the same ids through res/values/public.xml.
rm "$t/gen/kr/co/quasario/field/R.java"
cat > "$t/classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/app.apk
android_custom_package=kr.co.quasario.field
END
