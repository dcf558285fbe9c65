#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) right after
# maven-dependency-plugin:copy-dependencies copied every AAR dependency into <aar files dir>.
#  1. unzips each AAR, then its classes.jar (and libs/*.jar) into target/classes, so that
#     javac and surefire see the AAR classes (Maven never puts an .aar on a class path);
#  2. runs aapt once over the app's res/ and every AAR's res/, writing
#     - R.java for the app package and for each AAR's package (--extra-packages),
#     - <gen dir>/resources.ap_ (binary manifest + resources.arsc + compiled res), which
#       Robolectric loads (android_resource_apk in com/android/tools/test_config.properties),
#     so the ids in every R class are the ids in the apk.
#  Debian's framework-res.apk is API 29; AARs reference newer framework resources
#  (androidx.core: android:lStar, API 31), and aapt cannot read android-all's resources.arsc.
#  So a stub "android" package holding just the missing public resources, with their real ids
#  read from android-all's android.R$* classes, is built and passed as a second -I.
# Usage: android-res.sh <basedir> <aar files dir> <classes dir> <gen dir> <android-all jar>
set -euo pipefail
BASE=$1 AAR_FILES=$2 CLASSES_DIR=$3 GEN_DIR=$4 ANDROID_ALL=$5
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

# --- stub of the framework resources newer than Debian's framework-res.apk ---
FW_EXTRA=$GEN_DIR/framework-extra.apk
if [ ! -f "$FW_EXTRA" ] || [ "$ANDROID_ALL" -nt "$FW_EXTRA" ]; then
  w=$GEN_DIR/framework-extra
  rm -rf "$w" && mkdir -p "$w/res/values" "$w/cls"
  (cd "$w/cls" && unzip -qo "$ANDROID_ALL" 'android/R$*.class')
  aapt dump resources "$FRAMEWORK_RES" 2>/dev/null |
    sed -n 's#^ *spec resource 0x[0-9a-f]* android:\([a-z]*\)/\([^:]*\):.*#\1/\2#p' | sort -u > "$w/known.txt"
  for t in attr bool color dimen id integer string style; do
    javap -constants -cp "$w/cls" "android.R\$$t" |
      sed -n "s/.* static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/$t \1 \2/p"
  done | awk -v known="$w/known.txt" '
    BEGIN { while ((getline k < known) > 0) have[k] = 1 }
    {
      t = $1; n = $2; if (t == "style") gsub(/_/, ".", n)
      if ((t "/" n) in have) next
      if (t == "attr")         v = "<attr name=\"" n "\"/>"
      else if (t == "bool")    v = "<bool name=\"" n "\">false</bool>"
      else if (t == "color")   v = "<color name=\"" n "\">#00000000</color>"
      else if (t == "dimen")   v = "<dimen name=\"" n "\">0dp</dimen>"
      else if (t == "id")      v = "<item type=\"id\" name=\"" n "\"/>"
      else if (t == "integer") v = "<integer name=\"" n "\">0</integer>"
      else if (t == "string")  v = "<string name=\"" n "\">" n "</string>"
      else if (t == "style")   v = "<style name=\"" n "\"/>"
      defs = defs "  " v "\n"
      pubs = pubs sprintf("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, $3)
    }
    END {
      printf "<resources>\n%s</resources>\n", defs > "'"$w"'/res/values/values.xml"
      printf "<resources>\n%s</resources>\n", pubs > "'"$w"'/res/values/public.xml"
    }'
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$w/AndroidManifest.xml"
  aapt package -f -x -M "$w/AndroidManifest.xml" -S "$w/res" -F "$FW_EXTRA"
fi

AARS=$GEN_DIR/aars
rm -rf "$AARS" "$GEN_DIR/r"
mkdir -p "$AARS" "$GEN_DIR/r" "$CLASSES_DIR"
res_args=()
pkgs=()
shopt -s nullglob
for f in "$AAR_FILES"/*.aar; do
  aar=$AARS/$(basename "$f" .aar)
  unzip -qo "$f" -d "$aar"
  for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
    unzip -qo "$jar" -d "$CLASSES_DIR"
  done
  if [ -d "$aar/res" ]; then
    # aapt (v1) does not know aapt2's <id name="x"/> shorthand
    find "$aar/res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g; s#<id name="([^"]+)">[[:space:]]*</id>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "$aar/res")
  fi
  if [ -f "$aar/AndroidManifest.xml" ]; then
    pkg=$(tr '\n' ' ' < "$aar/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
# the library's own R (jp.co.evrevan.utility.R) comes from the same res/
pkgs+=(jp.co.evrevan.utility)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

assets_args=()
[ -d "$BASE/src/main/assets" ] && assets_args=(-A "$BASE/src/main/assets")

cmd=(aapt package -f --auto-add-overlay
  -M "$BASE/src/main/AndroidManifest.xml"
  -S "$BASE/src/main/res" "${res_args[@]}"
  "${assets_args[@]}"
  -I "$FRAMEWORK_RES" -I "$FW_EXTRA"
  -m -J "$GEN_DIR/r"
  --extra-packages "$extra"
  -F "$GEN_DIR/resources.ap_")
echo "${cmd[*]}" > "$GEN_DIR/aapt-command.txt"
echo "[android-res] $(( ${#res_args[@]} / 2 )) AAR res dirs of $(ls "$AAR_FILES"/*.aar | wc -l) AARs; command in $GEN_DIR/aapt-command.txt"
# the extra -I gives a few harmless ResTable warnings: filtered out
"${cmd[@]}" 2> >(grep -v -e 'is beyond type entryCount' -e 'ResTable_typeSpec entry count inconsistent' >&2)
# the project keeps its own jp/co/evrevan/kemokare/Manifest.java: drop the generated copy
rm -f "$GEN_DIR/r/jp/co/evrevan/kemokare/Manifest.java"
