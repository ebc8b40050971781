#!/usr/bin/env bash
# STAND-IN: starts the stand-in application server (stubs/server/StandInServer.java) on this
# machine, from the repository root, after `mvn -B compile` and stubs/make-demo.sh:
# RMI on port $1 (default 10990) and HTTPS on port $2 (default 10443), serving target/demo/archives.
# The HTTPS certificate is self-signed for localhost and made here with the JDK's keytool into
# target/demo/server.p12 (password changeit), which the example names as its trust store.
set -e
rmi_port=${1:-10990}
https_port=${2:-10443}
keystore=target/demo/server.p12
mkdir -p target/demo
if [ ! -f "$keystore" ]; then
  keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 365 \
    -dname CN=localhost -ext SAN=dns:localhost -storetype PKCS12 \
    -keystore "$keystore" -storepass changeit -keypass changeit
fi
exec java -cp target/classes stubs/server/StandInServer.java \
  target/demo/archives "$rmi_port" "$https_port" "$keystore" changeit
