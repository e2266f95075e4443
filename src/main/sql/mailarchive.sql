-- MailArchive database schema (PostgreSQL), as the SQL in ma.internals uses it.
-- Load it as the database owner: psql -f src/main/sql/mailarchive.sql mailarchive

-- every key (address, subject and message sdbk) comes from one sequence
create sequence softdbk;

create table address (
    sdbk    integer primary key,
    email   text not null unique,
    name    text,
    domain  text,
    archive boolean not null default true,
    self    boolean not null default false
);

create table subject (
    sdbk    integer primary key,
    text    text not null unique
);

create table message (
    sdbk       integer primary key,
    date_sent  timestamp,
    subject    integer not null references subject (sdbk),
    searchtext text,
    multipart  boolean not null default false,
    content    bytea
);

-- links a message to its senders and recipients: type is From, To, CC or BCC
create table addresstype (
    asdbk   integer not null references address (sdbk),
    mdbk    integer not null references message (sdbk),
    type    text not null
);
create index addresstype_asdbk on addresstype (asdbk);
create index addresstype_mdbk on addresstype (mdbk);

-- named events, such as 'deletion', set while present
create table control (
    event   text not null
);
