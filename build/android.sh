#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for: puts the classes of the AARs that
# copy-dependencies left in target/aars (target/test-aars for test-only ones) on the class path,
# makes R with Debian's aapt from src/main/res and every AAR's res, makes BuildConfig, and writes
# the config that tells Robolectric where the resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-res $T/generated-sources/r

unpack() {  # unpack AAR $1 into class folder $2, its res and manifest into target/aar-res
  local name out
  name=$(basename "$1" .aar)
  out=$T/aar-res/$name
  rm -rf "$out" && mkdir -p "$out" && unzip -q -o "$1" -d "$out"
  [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$2"
  for jar in "$out"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"; done
  return 0
}

res_args=() packages=()
for aar in $T/aars/*.aar; do
  unpack "$aar" $T/classes
  out=$T/aar-res/$(basename "$aar" .aar)
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then res_args+=(-S "$out/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
done
for aar in $T/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FRAMEWORK --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/generated-sources/r/com/draratix/hdwallpapers/BuildConfig.java <<'EOF'
package com.draratix.hdwallpapers;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.draratix.hdwallpapers";
    public static final int VERSION_CODE = 29000101;
    public static final String VERSION_NAME = "2.9.0";
}
EOF
find $T/generated-sources/r -name '*.java' > $T/r-sources.txt
javac -nowarn --release 8 -d $T/classes @$T/r-sources.txt

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
EOF
