#!/bin/bash
# Unpacks the AARs, builds the resource table for Robolectric and R classes for the libraries.
set -e
cd "$(dirname "$0")/.."
out=target/generated-sources/r
rm -rf "$out" target/r-tmp target/aar; mkdir -p "$out" target/r-tmp target/aar target/classes target/test-classes/com/android/tools
args=(); pkgs=()
for f in target/aar-files/*/*.aar; do
  scope=$(basename "$(dirname "$f")"); classes=target/classes; [ "$scope" = test ] && classes=target/test-classes
  # the test scope holds the main AARs too: each is taken once, for main
  [ "$scope" = test ] && [ -f "target/aar-files/main/$(basename "$f")" ] && continue
  d=target/aar/$(basename "$f" .aar)
  unzip -q -o "$f" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*' -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && { unzip -q -o "$d/classes.jar" -x "META-INF/MANIFEST.MF" -d "$classes" || [ $? = 11 ]; }
  [ -d "$d/res" ] || continue
  # aapt reads ids only as <item type="id">
  # and knows no attribute newer than its framework's (API 29)
  find "$d/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
  args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -m -J target/r-tmp -F target/resources.ap_
cp -r target/r-tmp/. "$out"/
# the committed R.java keeps the app's ids (res/values/public.xml gives aapt the same ones)
rm -f "$out"/com/dalrivo/shuiyue/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.dalrivo.shuiyue
P
