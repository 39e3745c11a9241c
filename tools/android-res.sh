#!/usr/bin/env bash
# Build step, run by Maven (exec-maven-plugin): unpacks the AARs that maven-dependency-plugin
# copied to target/aar, puts their classes on the class path (target/classes) and compiles the
# app's and the libraries' resources with Debian's aapt into target/resources.apk, which
# Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
# The libraries' R classes go to target/generated-sources/aapt; the app's R is the committed R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar-x $t/generated-sources/aapt $t/lstar
mkdir -p $t/aar-x $t/classes $t/generated-sources/aapt $t/lstar/res/values
res=() pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    if [ -d "$d/res" ]; then
        # This aapt rejects <id name=.../> in values files.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id \(name="[^"]*"\) */>#<item type="id" \1/>#g' {} +
        res+=(-S "$d/res")
    fi
done
# framework-res.apk is API 29 and lacks android:lStar, which androidx.core needs.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x0101064c"/></resources>' > $t/lstar/res/values/values.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -I $fw -F $t/lstar/lstar.apk 2> $t/aapt.log
# aapt's warnings about lStar are many and harmless: they are kept in target/aapt.log.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $fw -I $t/lstar/lstar.apk -J $t/generated-sources/aapt -F $t/resources.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" 2> $t/aapt.log || { cat $t/aapt.log; exit 1; }
rm -f $t/generated-sources/aapt/it/agap/emlviewer/R.java
