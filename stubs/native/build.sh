#!/bin/sh
# Stand-in build for the maker's native voice codec: compiles libasc_dec.so and libDecodeJni.so
# (linked against libasc_dec, found beside it via $ORIGIN) with gcc for the host architecture.
# Usage: build.sh OUTPUT_DIR
set -e
out=${1:?usage: build.sh OUTPUT_DIR}
src=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -o "$out/libasc_dec.so" "$src/asc_dec.c"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libDecodeJni.so" "$src/DecodeJni.c" \
    -L"$out" -lasc_dec -Wl,-rpath,'$ORIGIN'
