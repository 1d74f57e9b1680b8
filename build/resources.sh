#!/usr/bin/env bash
# Unpacks the AAR libraries (classes onto the class path, resources for aapt) and runs Debian's
# aapt 1 over the app's and the libraries' resources: resources.ap_ for Robolectric, R.java for the
# app and each library package (the app's ids pinned by res/values/public.xml).
# Usage: resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1 framework=$2
aars=$target/aars gen=$target/generated-sources/aapt
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes"
main=$(tr ':' '\n' < "$target/aars-main.txt")
all=$(tr ':' '\n' < "$target/aars-all.txt")

res_args=() packages=()
for aar in $all; do
  name=$(basename "$aar" .aar) dir=$aars/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt 1 takes neither <id name=…/> nor android:lStar (API 31, newer than the framework res).
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    fi
  fi
  out=$target/test-classes
  if grep -qxF "$aar" <<< "$main"; then
    out=$target/classes
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ -s "$dir/R.txt" ] && packages+=("$pkg")
  fi
  if [ ! -f "$dir/.unpacked" ]; then
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -x 'META-INF/*.kotlin_module' -d "$out"
      # Each library's module file keeps the top-level functions visible to kotlinc; they share names.
      for module in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null); do
        unzip -p "$jar" "$module" > "$out/META-INF/$name-$(basename "$module")"
      done
    done
    touch "$dir/.unpacked"
  fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.bravano.app | paste -sd: -)
aapt package -f --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$framework" \
  -F "$target/resources.ap_" -m -J "$gen" --output-text-symbols "$target" --extra-packages "$extra"

# The lStar attribute dropped above keeps its real id in the styleable that names it.
grep -rl 'ColorStateListItem_android_alpha' "$gen" | xargs perl -0pi -e '
  s/(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f, )/${1}0x01010647, /;
  s/(int ColorStateListItem_alpha = )2;/${1}3;/;
  s/(int ColorStateListItem_lStar = )3;/${1}4;\n        public static final int ColorStateListItem_android_lStar = 2;/'
