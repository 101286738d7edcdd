#!/bin/sh
# Prepares the stand-ins this machine needs, in stubs/out (not committed), then lays out the
# original author's fixed folders. Run from the checkout's root, as root: sh stubs/prepare.sh
#  1. Stand-in for the Android SDK platform jar: Soot's APK mode puts only the given jar on its
#     class path, so android.* (API 27 framework classes from Robolectric's android-all, served by
#     Maven) and the running JDK's java.base classes go into one jar.
#  2. Stand-in for the SDK build tools (d8): the sample app in src/test/sample is compiled with
#     javac against that jar, turned into classes.dex by Soot and zipped into an APK.
#  3. The folders the code names (see README), with the dex2jar stand-in in stubs/dex2jar.
set -e
ROOT=$(pwd)
OUT=$ROOT/stubs/out
mkdir -p "$OUT"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile="$OUT/cp.txt"
CP=$(cat "$OUT/cp.txt")

if [ ! -f "$OUT/android.jar" ]; then
  mvn -q -B dependency:copy -Dartifact=org.robolectric:android-all:8.1.0-robolectric-4611349 -DoutputDirectory="$OUT"
  JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which java)")")")}
  rm -rf "$OUT/platform" "$OUT/jdk" && mkdir -p "$OUT/platform"
  (cd "$OUT/platform" && unzip -q -o "$OUT"/android-all-*.jar '*.class')
  jimage extract --dir "$OUT/jdk" --include 'regex:/java.base/.*\.class' "$JAVA_HOME/lib/modules"
  rm -f "$OUT/jdk/java.base/module-info.class"
  cp -r "$OUT/jdk/java.base/." "$OUT/platform/"
  jar cf "$OUT/android.jar.tmp" -C "$OUT/platform" . && mv "$OUT/android.jar.tmp" "$OUT/android.jar"
  rm -rf "$OUT/platform" "$OUT/jdk" "$OUT"/android-all-*.jar
fi

rm -rf "$OUT/sample" && mkdir -p "$OUT/sample/classes" "$OUT/sample/dex"
javac -nowarn -source 8 -target 8 -cp "$OUT/android.jar" -d "$OUT/sample/classes" $(find src/test/sample -name '*.java')
java -cp "$CP" soot.Main -src-prec class -process-dir "$OUT/sample/classes" -cp "$OUT/android.jar" \
  -allow-phantom-refs -output-format dex -d "$OUT/sample/dex" > "$OUT/sample/soot.log" 2>&1
(cd "$OUT/sample/dex" && rm -f "$OUT/sample.apk" && zip -q "$OUT/sample.apk" classes.dex)
cp src/test/sample/AndroidManifest.xml "$OUT/AndroidManifest.xml"

U=/Users/analyst/Documents
mkdir -p "$U/android--1" "$U/GitHub" "$U/Research/apkFile" "$U/Research/decompressFile" "$U/Research/jarFile"
ln -sfn "$OUT/android.jar" "$U/android--1/android.jar"
ln -sfn "$ROOT/stubs/dex2jar" "$U/Research/dex2jar"
ln -sfn "$ROOT" "$U/GitHub/ExperimentProgram"
cp "$OUT/sample.apk" "$U/Research/apkFile/Simple Solitaire Collection.apk"
cp "$OUT/sample.apk" "$U/Research/apkFile/sample.apk"
