#!/usr/bin/env bash
# Builds the native stand-ins into OUT (target/native) for this machine, and packs the engine
# stand-ins into ASSETS/native the way NativeLibrary reads them: lib<name>.so.xz, the library cut
# into blocks of LIMIT bytes, each compressed on its own, and one line each in index.txt:
# "<file> <size> <sha256> <limit> <compressed block sizes, comma-separated>".
# Usage: build.sh JAVA_HOME OUT ASSETS
set -euo pipefail
java_home=$1 out=$2 assets=$3
here=$(cd "$(dirname "$0")" && pwd)
limit=8192
cc=(gcc -shared -fPIC -O2 -Wall -Wno-format-truncation -I"$java_home/include" -I"$java_home/include/linux")
mkdir -p "$out" "$assets/native"
"${cc[@]}" -o "$out/libhomm5xz.so" "$here/homm5xz.c" -llzma
"${cc[@]}" -o "$out/libtexconv.so" "$here/texconv.c"
"${cc[@]}" -o "$out/libbritevia.so" "$here/engine.c" -lpthread
cp "$out/libbritevia.so" "$out/libbritevia_hof.so"
cp "$out/libbritevia.so" "$out/libbritevia_vanilla.so"
index=$assets/native/index.txt
: > "$index"
blocks=$(mktemp -d)
trap 'rm -rf "$blocks"' EXIT
for lib in libbritevia.so libbritevia_hof.so libbritevia_vanilla.so; do
  rm -f "$blocks"/*
  split -b "$limit" -a 4 -d "$out/$lib" "$blocks/block."
  packed=$assets/native/$lib.xz
  : > "$packed"
  sizes=()
  for block in "$blocks"/block.*; do
    xz -c -6 --check=crc64 "$block" > "$block.xz"
    sizes+=("$(stat -c %s "$block.xz")")
    cat "$block.xz" >> "$packed"
  done
  echo "$lib $(stat -c %s "$out/$lib") $(sha256sum "$out/$lib" | cut -d' ' -f1) $limit $(IFS=,; echo "${sizes[*]}")" >> "$index"
done
