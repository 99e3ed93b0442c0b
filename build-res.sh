#!/bin/sh
# Called by Maven (generate-sources). Unpacks the AARs copied by maven-dependency-plugin,
# puts their classes on the class path (target/classes or target/test-classes),
# compiles the resources with aapt into R and a resource APK, and writes
# Robolectric's test_config.properties.
set -eu
BASE=$1; T=$2; PKG=$3
FW=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-x; GEN=$T/generated-sources/r
rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
RES=""; PKGS=""
for a in "$T"/aars/all/*.aar; do
  n=$(basename "$a" .aar); d=$X/$n
  unzip -q "$a" -d "$d"
  if [ -e "$T/aars/main/$n.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$out"; fi
  if [ "$out" = "$T/classes" ] && [ -s "$d/R.txt" ]; then
    [ -d "$d/res" ] && RES="$RES -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # android.support.transition.R is the project's own file (src/main/java), with its own ids.
    [ "$p" = "android.support.transition" ] || PKGS="$PKGS${PKGS:+:}$p"
  fi
done
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" $RES \
  --extra-packages "$PKGS" -I "$FW" -A "$BASE/src/main/assets" \
  -J "$GEN" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
