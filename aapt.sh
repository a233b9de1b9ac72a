#!/usr/bin/env bash
# Build step, run by Maven in generate-sources: unpacks the classes of each AAR that Maven copied to
# target/aar for the compilers and surefire, then compiles the app's res with every AAR's res into
# target/resources.ap_ (read by Robolectric) and writes each AAR package's R.java. $1: framework-res.apk.
set -euo pipefail
cd "$(dirname "$0")"
t=target
res=()
pkgs=()
for aar in $t/aar/*/*.aar; do
    x=$t/aar-x/$(basename "$aar" .aar)
    rm -rf "$x" && mkdir -p "$x"
    unzip -qo "$aar" -d "$x"
    out=$t/classes
    [ "$(basename "$(dirname "$aar")")" = test ] && out=$t/test-classes
    mkdir -p "$out"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ -d "$x/res" ]; then
        # aapt 1 knows no <id name=".."/>, which aapt 2 allows in values
        find "$x/res" -path '*values*' -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)" ?/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$x/res")
    fi
    pkgs+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
done
gen=$t/generated-sources/aapt
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$1" \
    -S src/main/res "${res[@]}" -A src/main/assets -J "$gen" -F $t/resources.ap_ \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
# the committed R.java stays the app's R
rm -f "$gen/fr/lanbenex/app/R.java"
