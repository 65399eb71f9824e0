#!/bin/sh
# Called by exec-maven-plugin (generate-sources) after dependency:copy-dependencies put the AARs into
# target/aar (compile/runtime scope) and target/aar-test (test scope only).
# 1. unpack each AAR, extract its classes.jar (+ libs/*.jar) into target/classes (test AARs: target/test-classes)
# 2. aapt v1: app res + every AAR res -> R.java for the app and each library package + target/resources.ap_
# 3. Robolectric test config (binary resources from resources.ap_)
set -e
T=target FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aars $T/generated-sources/r
mkdir -p $T/aars $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
S="" P=""
for f in $T/aar/*.aar $T/aar-test/*.aar; do
  [ -f "$f" ] || continue
  d=$T/aars/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  case $f in */aar-test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name=".."/> nor a format on an android: attr inside declare-styleable
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    S="$S -S $d/res"
  fi
  # only libraries whose classes use an R (non-empty R.txt) need their own R class
  [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I $FW -J $T/generated-sources/r --extra-packages "com.vpapps$P" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOC
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.talnodex.yuelai
EOC
