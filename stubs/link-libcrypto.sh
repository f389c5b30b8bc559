#!/usr/bin/env bash
# Stand-in for the program's own libcrypto-sl: links this machine's OpenSSL 3 libcrypto (Debian's libssl3)
# as target/native/libcrypto-sl.so, the name under which com.dalderio.jna.libcrypto loads it through JNA.
# Point jna.library.path at target/native to use it (the tests and the README's start command do).
set -eu
cd "$(dirname "$0")/.."
find_lib() { ls /usr/lib/*-linux-gnu/libcrypto.so.3 /lib/*-linux-gnu/libcrypto.so.3 2>/dev/null | head -n 1; }
lib=$(find_lib)
if [ -z "$lib" ]; then
    apt-get update -q && apt-get install -y -q libssl3
    lib=$(find_lib)
fi
mkdir -p target/native
ln -sfn "$lib" target/native/libcrypto-sl.so
echo "linked $lib as target/native/libcrypto-sl.so"
