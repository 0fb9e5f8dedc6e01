#!/usr/bin/env bash
# Builds the app and runs all tests. The web server accepts only LAN clients (not loopback), so the
# tests run in a private network namespace whose loopback also holds the LAN address 192.168.77.2;
# no registry is reachable there, so everything (surefire's JUnit provider too, fetched by one test
# run) is resolved first. Needs root (unshare -n).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B test -Dtest='AppTest#resourceIdsNameTheirResources'
exec unshare -n bash -c 'ip link set lo up && ip addr add 192.168.77.2/32 dev lo &&
  mvn -B -o surefire:test -Dlan.address=192.168.77.2'
