#!/usr/bin/env bash
# Creates the PostgreSQL role and databases named in ma/mailarchive.conf (and the test
# database), and loads the schema into a new archive. Run as root on the database host.
set -euo pipefail
cd "$(dirname "$0")"
psql_admin() { runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 "$@"; }

psql_admin -tc "select 1 from pg_roles where rolname = 'mailarchive'" | grep -q 1 ||
  psql_admin -c "create role mailarchive login password 'mailarchive'"
for db in mailarchive mailarchive_test; do
  if ! psql_admin -tc "select 1 from pg_database where datname = '$db'" | grep -q 1; then
    runuser -u postgres -- createdb -O mailarchive "$db"
    if [ "$db" = mailarchive ]; then
      PGPASSWORD=mailarchive psql -q -v ON_ERROR_STOP=1 -h localhost -U mailarchive -f mailarchive.sql "$db"
    fi
  fi
done
