#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes into the class dirs, res to aapt), makes R with Debian's aapt
# and writes Robolectric's test_config.properties. Called by pom.xml in generate-sources with the build dir.
set -euo pipefail
T=$1
P=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar"
res=() pkgs=com.google.android.gms
unpack() { # aar, class dir
  local d="$T/aar/$(basename "$1" .aar)"
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$1" -d "$d"
  if [ -f "$d/classes.jar" ]; then (cd "$2" && unzip -qq -o "$d/classes.jar" -x "META-INF/*" 2>/dev/null || [ $? = 11 ]); fi
}
for a in "$T"/aars/main/*.aar; do
  unpack "$a" "$T/classes"
  d="$T/aar/$(basename "$a" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
for a in "$T"/aars/test/*.aar; do
  [ -e "$T/aars/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done
assets=()
[ -d "$P/src/main/assets" ] && assets=(-A "$P/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$P/src/main/AndroidManifest.xml" -S "$P/src/main/res" "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" --extra-packages "$pkgs"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_merged_assets=$P/src/main/assets
android_custom_package=com.mivirel.android.peru
PROPS
