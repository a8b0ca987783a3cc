#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied into target/aar/{main,test}, puts their classes on the
# class path (target/classes, or target/test-classes for test-only AARs), and makes every R class with
# one aapt call: the app's and each AAR package's (--extra-packages).
set -euo pipefail
target=$1 frameworkres=$2
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar/x"
resdirs=() packages=()
for scope in main test; do
  out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
  for aar in "$target"/aar/"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    if [ "$scope" = test ] && [ -e "$target/aar/main/$name.aar" ]; then continue; fi
    dir=$target/aar/x/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] || continue
        unzip -q -o "$jar" -d "$out" -x 'META-INF/*' || [ $? = 11 ]   # 11: a jar with nothing but META-INF
      done
    fi
    if [ "$scope" = main ]; then
      [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$frameworkres" \
  -S src/main/res "${resdirs[@]}" "${assets[@]}" -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$extra"
