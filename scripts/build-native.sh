#!/usr/bin/env bash
# Builds the native stand-ins of stubs/native into target/native (run from the project root):
# libffmpeg.so and libvpaimedia.so (the media library, over Debian's FFmpeg) and libencrypter.so.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/native
mkdir -p "$out"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
jni=(-I"$jdk/include" -I"$jdk/include/linux")
gcc -shared -fPIC -O2 -o "$out/libffmpeg.so" stubs/native/ffmpeg.c -lavformat -lavutil
gcc -shared -fPIC -O2 "${jni[@]}" -o "$out/libvpaimedia.so" stubs/native/vpaimedia.c \
  -lavformat -lavcodec -lswscale -lavutil
gcc -shared -fPIC -O2 "${jni[@]}" -o "$out/libencrypter.so" stubs/native/encrypter.c
