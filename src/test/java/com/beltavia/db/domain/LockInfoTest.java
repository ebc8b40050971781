/*
 * Checks that LockInfo survives Java serialization with its user name, session and lock date
 * intact. It also checks that a stream whose own version byte has been changed is refused with
 * ClassNotFoundException. The two helpers write to and read from byte arrays through object
 * streams.
 */
package com.beltavia.db.domain;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.junit.jupiter.api.Test;

class LockInfoTest {

  private static byte[] serialize(LockInfo info) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(info);
    }
    return bytes.toByteArray();
  }

  private static Object deserialize(byte[] data) throws Exception {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
      return in.readObject();
    }
  }

  @Test
  void roundTrip() throws Exception {
    Date lockedOn = new Date(1_700_000_000_000L);
    LockInfo copy = (LockInfo) deserialize(serialize(new LockInfo("anna", "s-1", lockedOn)));
    assertEquals("anna", copy.getUserName());
    assertEquals("s-1", copy.getSession());
    assertEquals(lockedOn, copy.getLockedOn());
  }

  @Test
  void anotherVersionIsRefused() throws Exception {
    byte[] data = serialize(new LockInfo("anna", "s-1", new Date()));
    // the class's own block data: TC_BLOCKDATA, its length, the version byte, then "anna"
    int i = 0;
    // The bytes 0 and 4 are the big-endian length that precedes "anna", which ties the match to
    // this object's block. If the pattern is never found, the index runs past the array and the
    // test fails.
    while (!(data[i] == 0x77 && data[i + 2] == 1 && data[i + 3] == 0 && data[i + 4] == 4)) {
      i++;
    }
    // The stream is left well formed except for the version, so the only reason left for the read
    // to fail is that version 2 is not accepted.
    data[i + 2] = 2;
    ClassNotFoundException ex = assertThrows(ClassNotFoundException.class, () -> deserialize(data));
    // The ending "got 2" shows that the refusal names the changed byte.
    assertTrue(ex.getMessage().endsWith("got 2"));
  }
}
