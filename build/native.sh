#!/usr/bin/env bash
# Maven generate-sources step: builds the engine stand-in (stubs/engine/engine.c) into $1/engine
# and the empty FMOD library into $1/fmod, named as JixApplication asks LibLoader for them. The
# engine serves the files of stubs/engine/content by name.
set -euo pipefail
out=$1; jhome=$2
str() { sed -n "s#.*<string name=\"$1\">\(.*\)</string>.*#\1#p" src/main/res/values/strings.xml; }
mkdir -p "$out/engine" "$out/fmod"
gcc -shared -fPIC -O2 -Wall -I"$jhome/include" -I"$jhome/include/linux" -DCONTENT_DIR="\"$PWD/stubs/engine/content\"" \
  -o "$out/engine/libix.ixengine.$(str ixVersionName).$(str lib_name_suffix).so" stubs/engine/engine.c
gcc -shared -fPIC -o "$out/fmod/libfmod.so" -x c /dev/null
