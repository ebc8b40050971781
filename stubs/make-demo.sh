#!/usr/bin/env bash
# DEMO: builds the demo module and lays it out for the stand-ins, from the repository root:
#   target/demo/lib/1D/Demo/<version>/bin/Demo.jar   (the local configuration's lib-location)
#   target/demo/archives/1D/Demo/<version>.zip       (module archives of the stand-in server)
# Usage: stubs/make-demo.sh [version ...]   (default: 1.0.0 1.1.0)
set -e
versions=${*:-1.0.0 1.1.0}
out=target/demo
rm -rf "$out/classes" "$out/module"
javac -d "$out/classes" stubs/demo/Demo.java
mkdir -p "$out/module/bin" "$out/archives/1D/Demo"
jar --create --file "$out/module/bin/Demo.jar" -C "$out/classes" .
for v in $versions; do
  mkdir -p "$out/lib/1D/Demo/$v/bin"
  cp "$out/module/bin/Demo.jar" "$out/lib/1D/Demo/$v/bin/Demo.jar"
  rm -f "$out/archives/1D/Demo/$v.zip"
  jar --create --no-manifest --file "$out/archives/1D/Demo/$v.zip" -C "$out/module" bin
done
echo "demo module $versions in $out/lib and $out/archives"
