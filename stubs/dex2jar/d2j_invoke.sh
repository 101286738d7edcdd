#!/bin/sh
# Stand-in for the dex2jar tool's d2j_invoke.sh: hands the dex-to-class translation to Soot with
# the class path and platform jar that stubs/prepare.sh wrote, then jars the classes.
set -e
OUT=$(dirname "$(readlink -f "$0")")/../out
DEX=$1
NAME=$(basename "$DEX" .dex)
TMP=$(mktemp -d)
java -cp "$(cat "$OUT/cp.txt")" soot.Main -src-prec apk -process-dir "$DEX" -force-android-jar "$OUT/android.jar" \
  -allow-phantom-refs -output-format class -d "$TMP" > "$TMP.log" 2>&1 || { cat "$TMP.log"; exit 1; }
jar cf "$NAME-dex2jar.jar" -C "$TMP" .
rm -rf "$TMP" "$TMP.log"
