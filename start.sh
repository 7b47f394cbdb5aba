#!/usr/bin/env bash
# Starts the stand-ins of stubs/ and the merchant service on this machine, against MariaDB
# (127.0.0.1:3306) and Redis (127.0.0.1:6379), which must be running. Build first: mvn -B install -DskipTests
set -euo pipefail
cd "$(dirname "$0")"
java -jar stubs/target/stubs-1.0.0-SNAPSHOT-exec.jar &
trap 'kill $! 2>/dev/null' EXIT
java $(sed -n 's:.*<add.opens>\(.*\)</add.opens>.*:\1:p' pom.xml) -jar 003_merchant/target/merchant-1.0.0-SNAPSHOT.jar
