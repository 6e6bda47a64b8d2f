#!/usr/bin/env bash
# Android resource + AAR step for the Maven build (run by exec-maven-plugin in generate-sources).
#
#  1. unzips every .aar copied by maven-dependency-plugin and merges its classes.jar (+ libs/*.jar)
#     into target/aar-classes/main (compile/runtime scope) or target/aar-classes/test (test scope);
#     the pom puts these folders on kotlinc's -classpath and on Surefire's additionalClasspathElements;
#  2. runs Debian's aapt over src/main/res + every AAR's res/ (overlays) against the
#     API 29 framework-res.apk, writing R.java + R.txt for the app package and a binary resource APK
#     (resources.ap_) with merged assets; then build-tools/library-r.pl writes a small R.java for every
#     AAR package that has an R.txt (its code refers to <its package>.R), with the app's final ids;
#  3. writes com/android/tools/test_config.properties for Robolectric.
#
# Usage: android-resources.sh <basedir> <buildDir> <appPackage>
set -euo pipefail

BASEDIR=${1:?basedir}
BUILD=${2:?build dir}
APP_PACKAGE=${3:?app package}

FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
SRC_MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
MANIFEST=$BUILD/android/AndroidManifest.xml   # the app's manifest with ${applicationId} filled in
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
AAR_FILES=$BUILD/aar/files        # .aar files copied by maven-dependency-plugin, one folder per scope
AAR_MAIN=$BUILD/aar/main          # exploded compile/runtime/provided-scope AARs
AAR_TEST=$BUILD/aar/test          # exploded test-scope AARs (androidx.test:monitor, ...)
GEN_R=$BUILD/generated-sources/aapt
GEN_TEST_RES=$BUILD/generated-test-resources/robolectric
OUT_APK=$BUILD/android/resources.ap_
MERGED_ASSETS=$BUILD/android/assets

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "framework-res.apk not found at $FRAMEWORK (apt-get install android-framework-res)" >&2; exit 1; }

AAR_CLASSES_MAIN=$BUILD/aar-classes/main
AAR_CLASSES_TEST=$BUILD/aar-classes/test
rm -rf "$AAR_CLASSES_MAIN" "$AAR_CLASSES_TEST"
mkdir -p "$AAR_CLASSES_MAIN" "$AAR_CLASSES_TEST" "$GEN_R" "$GEN_TEST_RES/com/android/tools" "$(dirname "$OUT_APK")"

sed "s/\${applicationId}/$APP_PACKAGE/g" "$SRC_MANIFEST" > "$MANIFEST"

# ---- 1. explode the AARs, put their classes on the class path ----------------------
explode() { # <dest-root> <scope dirs...>
  local dest=$1 scope f; shift
  rm -rf "$dest"; mkdir -p "$dest"
  for scope in "$@"; do
    for f in "$AAR_FILES/$scope"/*.aar; do
      [ -f "$f" ] || continue
      unzip -qo "$f" -d "$dest/$(basename "$f" .aar)"
    done
  done
}
explode "$AAR_MAIN" compile runtime provided system
explode "$AAR_TEST" test

merge_classes() { # <aar-root> <dest>
  local root=$1 dest=$2 d j
  [ -d "$root" ] || return 0
  for d in "$root"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -d "$dest"      # -o overwrite, -q quiet
    done
  done
  rm -f "$dest"/META-INF/*.SF "$dest"/META-INF/*.RSA "$dest"/META-INF/*.DSA
}
# NB: not into target/classes: kotlinc does not resolve nested classes (RecyclerView.Adapter, ...) from
# a class-path folder that is also its output folder ("Cannot access 'androidx.core.app.TaskStackBuilder.SupportParentable'")
merge_classes "$AAR_MAIN" "$AAR_CLASSES_MAIN"
merge_classes "$AAR_TEST" "$AAR_CLASSES_TEST"

# ---- 2. aapt ----------------------------------------------------------------------
# Library (and app) resources are written for AAPT2; Debian's aapt is AAPT1. Work on copies and fix:
#  - <id name="x"/>                      -> <item type="id" name="x"/>    ("Found tag id where item is expected")
#  - <attr name="android:foo" format=".."/> inside declare-styleable: drop format
#                                          ("Attribute "android:alpha" has already been defined")
#  - ="@id/x" in layouts etc. (forward reference, fine for AAPT2) -> ="@+id/x"
#                                          ("No resource found that matches the given name ... '@id/...'")
aapt1_fixups() { # <res dir>
  find "$1" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{="\@id/}{="\@+id/}g'
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s{<id(\s+name="[^"]*")\s*/>}{<item type="id"$1/>}g;
    s{<id(\s+name="[^"]*")\s*>\s*</id>}{<item type="id"$1/>}g;
    s{(<attr\b[^>]*?)\s+format="[^"]*"([^>]*?\bname="android:[^"]*")}{$1$2}g;
    s{(<attr\b[^>]*?\bname="android:[^"]*")\s+format="[^"]*"}{$1}g;
  '
}
RES_COPY=$BUILD/android/res
rm -rf "$RES_COPY"; mkdir -p "$RES_COPY"
cp -R "$APP_RES" "$RES_COPY/app"
aapt1_fixups "$RES_COPY/app"
res_args=(-S "$RES_COPY/app")       # first -S wins: the app overrides its libraries
lib_r_specs=()
rm -rf "$MERGED_ASSETS"; mkdir -p "$MERGED_ASSETS"
[ -d "$APP_ASSETS" ] && cp -R "$APP_ASSETS"/. "$MERGED_ASSETS"/
if [ -d "$AAR_MAIN" ]; then
  for d in "$AAR_MAIN"/*/; do
    d=${d%/}
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      aapt1_fixups "$d/res"
      res_args+=(-S "$d/res")
    fi
    # an AAR whose R.txt is not empty gets its own R class (its code references <its package>.R)
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && [ -s "$d/R.txt" ]; then
      lib_r_specs+=("$pkg=$d/R.txt")
    fi
    [ -d "$d/assets" ] && cp -Rn "$d/assets"/. "$MERGED_ASSETS"/ 2>/dev/null || true
  done
fi

rm -rf "$GEN_R"; mkdir -p "$GEN_R"
aapt_cmd=("$AAPT" package -f -m
  --auto-add-overlay
  -M "$MANIFEST"
  "${res_args[@]}"
  -A "$MERGED_ASSETS"
  -I "$FRAMEWORK"
  -J "$GEN_R"
  --output-text-symbols "$BUILD/android"
  -F "$OUT_APK")
printf '%q ' "${aapt_cmd[@]}" > "$BUILD/android/aapt-command.txt"
if ! "${aapt_cmd[@]}" > "$BUILD/android/aapt.log" 2>&1; then
  cat "$BUILD/android/aapt.log" >&2
  echo "aapt failed; command in $BUILD/android/aapt-command.txt" >&2
  exit 1
fi
if [ -s "$BUILD/android/aapt.log" ]; then cat "$BUILD/android/aapt.log" >&2; fi
perl "$(dirname "$0")/library-r.pl" "$BUILD/android/R.txt" "$GEN_R" "${lib_r_specs[@]}"

# ---- 3. Robolectric build-system config -------------------------------------------
cat > "$GEN_TEST_RES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_merged_resources=$APP_RES
android_merged_assets=$MERGED_ASSETS
android_resource_apk=$OUT_APK
android_custom_package=$APP_PACKAGE
EOF
[ -n "${QUIET:-}" ] || echo "android-resources: $(ls "$AAR_MAIN" | wc -l) main AARs, $(ls "$AAR_TEST" | wc -l) test AARs, $(find "$GEN_R" -name R.java | wc -l) R.java files, $OUT_APK $(stat -c %s "$OUT_APK") bytes"
