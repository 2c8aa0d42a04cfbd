#!/bin/bash
# 1) unpack every AAR copied by maven-dependency-plugin into target/aar/{main,test}/<artifact>/
# 2) link app res + every library AAR's res with Debian's aapt (v1, API 29 framework):
#    R.java for the app and each library package -> target/generated-sources/r
#    resources apk for Robolectric                -> target/aapt/resources.ap_
# usage: android-res.sh <basedir> <targetdir> <framework-res.apk> <jar-tool>
set -euo pipefail
B=$1; T=$2; FW=$3; JAR=$4
RES=$T/aar-res                   # patched copies of the library res/ dirs
GEN=$T/generated-sources/r
OUT=$T/aapt
rm -rf "$T/aar" "$RES" "$GEN" "$OUT"; mkdir -p "$RES" "$GEN" "$OUT"

for kind in main test; do
  for f in "$T/aars/$kind"/*.aar; do
    [ -e "$f" ] || continue
    d="$T/aar/$kind/$(basename "$f" .aar)"
    mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$f")
  done
done

FW_ATTRS=$T/aapt/framework-attrs.txt
aapt dump resources "$FW" | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > "$FW_ATTRS"

# ---- make library resources digestible for aapt 10 (API 29) ----
patch_res() {
  local r=$1
  # (1) resource dirs for API 31+ (values-v31, color-v31, values-night-v31, ...): they reference
  #     android:lStar, @android:color/system_*, ... which the API 29 framework lacks -> drop them
  find "$r" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[1-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
  # (2) aapt2-only syntax in values: <id name="x"/>  ->  <item type="id" name="x"/>
  # (3) <attr format=".." name="android:x"/> inside declare-styleable = redefinition for aapt 1 -> drop format
  # (4) <dimen>30%</dimen> (fraction in a dimen: aapt2 only) -> <item type="dimen" format="fraction">
  find "$r" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%p\{0,1\}\)</dimen>#<item type="dimen" name="\1" format="fraction">\2</item>#g'
  # (5) android: attributes newer than API 29 (so far only android:lStar, declared in
  #     core's ColorStateListItem styleable): rename to a local attr android_X; the R field
  #     name stays <Styleable>_android_X, so library code still links
  local a
  for a in $(grep -rhoE '<attr [^>]*name="android:[A-Za-z0-9_]+"' "$r" | sed 's/.*name="android://; s/"//' | sort -u \
             | comm -23 - "$FW_ATTRS"); do
    echo "  $(basename "$r"): android:$a unknown to the API 29 framework -> local attr android_$a" >&2
    find "$r" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -e "s#<attr name=\"android:$a\"/>#<attr name=\"android_$a\" format=\"reference|string|integer|float|boolean|color|dimension|fraction\"/>#g" -e "s#name=\"android:$a\"#name=\"android_$a\"#g"
  done
  # (6) aapt 1 cannot resolve @id/x before the @+id/x that creates it is compiled (forward
  #     references across layouts): pre-declare every @+id of the library in a values file
  local ids
  ids=$(comm -23 <(grep -rhoE '@\+id/[A-Za-z0-9_]+' "$r" | sed 's#@+id/##' | sort -u) \
                 <(grep -rhoE '<item type="id" name="[^"]+"' "$r" | sed 's#.*name="##; s#"##' | sort -u))
  if [ -n "$ids" ]; then
    mkdir -p "$r/values"
    { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
      for i in $ids; do echo "  <item type=\"id\" name=\"$i\"/>"; done
      echo '</resources>'; } > "$r/values/zz-aapt1-ids.xml"
  fi
  # (7) <macro name="m">value</macro> (aapt2 only): inline every @macro/m reference, then delete the macros
  #     (material's macro values are all "?attr/x"; a value containing | or & would need escaping)
  local macros
  macros=$(grep -h -o '<macro name="[^"]*">[^<]*</macro>' -r "$r" --include='*.xml' || true)
  if [ -n "$macros" ]; then
    local sedf; sedf=$(mktemp)
    echo "$macros" | sed -e 's#<macro name="\([^"]*\)">\([^<]*\)</macro>#s|@macro/\1\\([^A-Za-z0-9_]\\)|\2\\1|g#' > "$sedf"
    grep -rl -e '@macro/' -e '<macro ' "$r" --include='*.xml' | xargs -r sed -i -f "$sedf" -e '/<macro name=.*<\/macro>/d'
    rm -f "$sedf"
    if grep -rq '@macro/' "$r"; then echo "unresolved @macro in $r" >&2; grep -rn '@macro/' "$r" | head >&2; exit 1; fi
  fi
}

S_ARGS=(-S "$B/src/main/res" -S "$B/stubs/flagkit/res")
PKGS=()
for d in "$T/aar/main"/*/; do
  n=$(basename "$d")
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] || { echo "no package in $d" >&2; exit 1; }
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$RES/$n"
    patch_res "$RES/$n"
    S_ARGS+=(-S "$RES/$n")
    PKGS+=("$pkg")
  fi
done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
CMD=(aapt package -f -m --auto-add-overlay
  -M "$B/src/main/AndroidManifest.xml"
  "${S_ARGS[@]}"
  -I "$FW"
  --extra-packages "$EXTRA"
  -J "$GEN"
  -F "$OUT/resources.ap_")
printf '%q ' "${CMD[@]}" > "$OUT/aapt-command.txt"; echo >> "$OUT/aapt-command.txt"
"${CMD[@]}"
