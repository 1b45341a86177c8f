#!/bin/sh
# Starts the NetSuite stand-in: a stand-in for the NetSuite web service, for tests and tries on this
# machine (see stubs/src/main/java/netsuitestub/NetSuiteStub.java).
# Usage: stubs/run.sh [port [work dir]]   (port 0, the default, picks a free one)
# It compiles the stand-in with javac into the work dir and runs it; on its first start it makes its
# keystore and certificate there with keytool. It prints the port and the certificate's PEM file.
set -e
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-0}
work=${2:-${TMPDIR:-/tmp}/netsuitestub}
mkdir -p "$work/classes"
javac -d "$work/classes" "$here"/src/main/java/netsuitestub/*.java
exec java -cp "$work/classes" netsuitestub.NetSuiteStub "$port" "$work"
