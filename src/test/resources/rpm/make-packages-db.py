#!/usr/bin/env python3
"""Makes Packages and Packages-grown, small rpm databases in Berkeley DB hash format, as an RPM-based
image keeps at var/lib/rpm/Packages. Each value is an rpm header blob (index count, data length,
16-byte index records, data), keyed by its record number. Run here with Debian's python3; it needs
Debian's db5.3-util and python3-bsddb3:
    /usr/bin/python3 make-packages-db.py
512-byte pages make every header an overflow item, and the long description makes each one span
several overflow pages. Packages-grown is a database that grew, then shrank: packages 1 to 100
("pkgN", version "1.N-1.el9") put in one by one, the odd ones deleted, and the free pages given
back (DB_FREE_SPACE). Its hash table keeps empty bucket pages, and its last page is a bucket page
holding two packages."""
import os, struct, subprocess
from bsddb3 import db

PACKAGES = [("bash", "5.1.8", "6.el9", 0, "x86_64"),
            ("openssl", "3.0.7", "24.el9", 1, "x86_64"),
            ("tzdata", "2023c", "1.el9", 0, "noarch")]
STRING, INT32, BIN = 6, 4, 7

def header(name, version, release, epoch, arch):
    entries = [(1000, STRING, name.encode() + b"\0"), (1001, STRING, version.encode() + b"\0"),
               (1002, STRING, release.encode() + b"\0")]
    if epoch:
        entries.append((1003, INT32, struct.pack(">i", epoch)))
    entries += [(1005, STRING, (name + " package. ") .encode() * 40 + b"\0"),
                (1009, INT32, struct.pack(">i", 1024 * len(name))), (1022, STRING, arch.encode() + b"\0")]
    data, index = b"", []
    for tag, kind, value in entries:
        if kind == INT32:
            data += b"\0" * (-len(data) % 4)
        index.append(struct.pack(">iiii", tag, kind, len(data), 1))
        data += value
    count = len(index) + 1
    region = struct.pack(">iiii", 63, BIN, len(data), 16)
    data += struct.pack(">iiii", 63, BIN, -count * 16, 16)
    return struct.pack(">ii", count, len(data)) + region + b"".join(index) + data

def escape(raw):
    return "".join("\\%02x" % b for b in raw)

with open("packages.txt", "w") as out:
    for number, package in enumerate(PACKAGES, 1):
        out.write(escape(struct.pack("<I", number)) + "\n" + escape(header(*package)) + "\n")
subprocess.run(["db5.3_load", "-T", "-t", "hash", "-c", "db_pagesize=512", "-f", "packages.txt", "Packages"], check=True)

if os.path.exists("Packages-grown"):
    os.remove("Packages-grown")
grown = db.DB()
grown.set_pagesize(512)
grown.open("Packages-grown", dbtype=db.DB_HASH, flags=db.DB_CREATE)
for number in range(1, 101):
    grown.put(struct.pack("<I", number), header("pkg%d" % number, "1.%d" % number, "1.el9", 0, "x86_64"))
for number in range(1, 101, 2):
    grown.delete(struct.pack("<I", number))
grown.compact(flags=db.DB_FREE_SPACE)
grown.close()
