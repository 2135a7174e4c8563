#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin:build-classpath wrote
# the resolved AARs (':'-separated paths in the local repository, class path order) to
# target/aar-main.txt (app scope) and target/aar-test.txt (test-only, from Robolectric).
#   1. unpacks each AAR under target/aar/{main,test}/NNN-name and unzips its classes.jar
#      (+ libs/*.jar) into target/classes or target/test-classes, which Maven puts on the
#      compile/test class paths;
#   2. runs Debian's aapt (v1) on the app's res + every AAR's res: R.java for the app package and
#      for each library package whose code reads its own R, and the resource apk Robolectric loads.
# Usage: aapt-build.sh BASEDIR BUILD_DIR APP_PACKAGE FRAMEWORK_RES_APK
set -euo pipefail
base=$1 target=$2 pkg=$3 framework=$4
aar=$target/aar
gen=$target/generated-sources/r

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip missing: apt-get install unzip" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

# --- 1. AAR classes -------------------------------------------------------------------------
unpack() {   # $1: list from build-classpath  $2: unpack dir  $3: class dir
  local list=$1 dir=$2 classes=$3 f d j i=0
  local -a aars=()
  if [ -s "$list" ]; then IFS=: read -r -a aars < "$list" || true; fi
  # another set of AARs than last time: start over (classes of a dropped AAR need mvn clean)
  cmp -s "$list" "$dir/.list" || rm -rf "$dir"
  mkdir -p "$dir" "$classes"
  for f in "${aars[@]}"; do
    i=$((i + 1))
    d=$dir/$(printf %03d "$i")-$(basename "$f" .aar)   # index: class path order, no name clashes
    if [ ! -e "$d/.unpacked" ]; then
      mkdir -p "$d" && unzip -q -o "$f" -d "$d" && touch "$d/.unpacked"
    fi
    # cheap, and unzip -o keeps entry times (the compiler sees nothing stale); redone every
    # build so that a deleted target/classes is refilled
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -q -o "$j" -d "$classes"; fi
    done
  done
  cp "$list" "$dir/.list"
  rm -f "$classes/META-INF/MANIFEST.MF"
}
unpack "$target/aar-main.txt" "$aar/main" "$target/classes"
unpack "$target/aar-test.txt" "$aar/test" "$target/test-classes"

# --- 2. resources -----------------------------------------------------------------------------
# aapt v1: the first -S wins, every later -S is an overlay (hence --auto-add-overlay).
# App first, then the AARs in Maven class path order (pre-order of the dependency tree: the
# direct dependencies and their subtrees first; close to, not exactly, AGP's library order).
res=(-S "$base/src/main/res")
pkgs=()
for d in "$aar"/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then   # non-empty R.txt: the library's code reads <its package>.R
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$pkg" | paste -sd: -)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

tmp=$target/aapt-r && rm -rf "$tmp" && mkdir -p "$tmp" "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$tmp" \
  -F "$target/resources.ap_"
# copy only changed R.java files, so a warm build doesn't recompile the module for nothing
(cd "$tmp" && find . -name '*.java') | while read -r f; do
  cmp -s "$tmp/$f" "$gen/$f" || { mkdir -p "$(dirname "$gen/$f")" && cp "$tmp/$f" "$gen/$f"; }
done
(cd "$gen" && find . -name '*.java') | while read -r f; do [ -e "$tmp/$f" ] || rm -f "$gen/$f"; done
echo "aapt: R.java for $pkg:$extra; resource apk $target/resources.ap_"
