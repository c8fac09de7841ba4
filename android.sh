#!/bin/bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR into target/aar/.
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes, so kotlinc, javac and surefire see them
#  2. aapt: app res + every AAR's res -> target/resources.ap_, plus R classes for the library packages
#  3. Robolectric's com/android/tools/test_config.properties
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
res=(); pkgs=()
for a in "$T"/aar/*.aar; do
  d=${a%.aar}/; rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d"res ]; then
    # aapt v1 knows no <id name=".."/> shorthand; android:lStar (API 31) is not in Debian's API 29 framework-res
    sed -i -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' -e '/name="android:lStar"/d' \
        "$d"res/values*/*.xml 2>/dev/null || true
    res+=(-S "$d"res)
  fi
  [ -s "$d"R.txt ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
done
rm -rf "$T/r"; mkdir -p "$T/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/r" -F "$T/resources.ap_"
rm "$T/r/com/norrodor/app/R.java"   # the app's own R is hand-written in src/main/java
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
EOP
