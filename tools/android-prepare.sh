#!/usr/bin/env bash
# Runs from Maven (antrun, generate-sources) after maven-dependency-plugin unpacked AARs to $TARGET/aars.
# 1) classes.jar (+ libs/*.jar) of every AAR -> $TARGET/classes (compile + test class path)
# 2) aapt v1: our res + all AAR res -> R.java for app + every library package, and a resource apk
# 3) com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$(pwd)
: "${TARGET:=$BASE/target}" "${APP_PACKAGE:=com.bralario}" "${AAPT:=aapt}" "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
AARS=$TARGET/aars
CLS=$TARGET/classes
GEN=$TARGET/generated-sources/android
APK=$TARGET/android/resources.ap_
MANIFEST=$BASE/src/main/AndroidManifest.xml
mkdir -p "$CLS" "$GEN" "$AARS" "$(dirname "$APK")"

for f in "$TARGET"/aar-files/*.aar; do
  d=$AARS/$(basename "$f" .aar)
  [ -d "$d" ] || unzip -qqo "$f" -d "$d"
done
# aapt v1 fix-ups of aapt2-era library values (in our unzipped copies only):
#  - <id name="x"/>  -> <item type="id" name="x"/>           (savedstate 1.1.0, lifecycle 2.3.x)
#  - <attr format=".." name="android:x"/> in declare-styleable -> drop format (constraintlayout 2.0.x)
FIX_STAMP=$TARGET/android/.res-fixed
if [ ! -f "$FIX_STAMP" ]; then
  find "$AARS" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
    s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>}{<attr name="$1"/>}g;
    s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"\s*/>}{<attr name="$1"/>}g;
  '
  #  - forward references "@id/x" in layouts etc. (aapt2 tolerates) -> "@+id/x"    (material 1.4.0)
  find "$AARS" -path '*/res/*' -not -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i 's|"@id/|"@+id/|g'
  touch "$FIX_STAMP"
fi
STAMP=$TARGET/android/.classes-unpacked
if [ ! -f "$STAMP" ]; then
  for d in "$AARS"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qqo "$j" -x 'META-INF/*' -d "$CLS"
      # Kotlin finds top-level functions (core-ktx, viewmodel-ktx) through the .kotlin_module files
      [ -f "$j" ] && { unzip -qqo "$j" 'META-INF/*.kotlin_module' -d "$CLS" 2>/dev/null || true; }
    done
  done
  # test-scope AARs (androidx.test:monitor, espresso-idling-resource): classes only, to test-classes
  mkdir -p "$TARGET/android-test-classes"
  for f in "$TARGET"/aar-files-test/*.aar; do
    [ -f "$f" ] || continue
    unzip -p "$f" classes.jar > "$TARGET/android/tmp.jar" && unzip -qqo "$TARGET/android/tmp.jar" -x 'META-INF/*' -d "$TARGET/android-test-classes"
  done
  rm -f "$TARGET/android/tmp.jar"
  touch "$STAMP"
fi

# aapt v1 has no 'navigation' resource type: stage our res, move navigation*/ -> xml*/,
# rewrite @navigation/ refs to @xml/, and later alias R.navigation to the R.xml ids.
STAGED=$TARGET/android/res
rm -rf "$STAGED" && mkdir -p "$STAGED" && cp -r "$BASE/src/main/res/." "$STAGED/"
NAV_NAMES=()
for nd in "$STAGED"/navigation*; do
  [ -d "$nd" ] || continue
  xd="$STAGED/xml${nd##*/navigation}"; mkdir -p "$xd"
  for f in "$nd"/*.xml; do NAV_NAMES+=("$(basename "$f" .xml)"); mv "$f" "$xd/"; done
  rmdir "$nd"
done
find "$STAGED" -not -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i 's|"@id/|"@+id/|g'
grep -rl '@navigation/' "$STAGED" 2>/dev/null | xargs -r sed -i 's|@navigation/|@xml/|g' || true
RES_ARGS=(-S "$STAGED")
PKGS=()
for d in "$AARS"/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
  # every library package gets an R class (libraries' classes.jar reference <pkg>.R$...)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && PKGS+=("$pkg")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN" && mkdir -p "$GEN"
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" \
  --custom-package "$APP_PACKAGE" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$APK"
set +x
if [ ${#NAV_NAMES[@]} -gt 0 ]; then
  RJ="$GEN/${APP_PACKAGE//.//}/R.java"
  python3 - "$RJ" "${NAV_NAMES[@]}" <<'PY'
import re, sys
path, names = sys.argv[1], set(sys.argv[2:])
src = open(path).read()
m = re.search(r'public static final class xml \{(.*?)\n    \}', src, re.S)
fields = [l for l in m.group(1).splitlines() if re.search(r'int (\w+)=', l) and re.search(r'int (\w+)=', l).group(1) in names]
block = '    public static final class navigation {\n' + '\n'.join(fields) + '\n    }\n'
src = src[:src.rstrip().rfind('}')] + block + '}\n'
open(path, 'w').write(src)
PY
fi

python3 "$BASE/tools/viewbinding.py" "$BASE/src/main/res" "$APP_PACKAGE" "$GEN"

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PACKAGE
PROPS
echo "android-prepare: $(find "$GEN" -name R.java | wc -l) R.java files, apk $(stat -c %s "$APK") bytes"
