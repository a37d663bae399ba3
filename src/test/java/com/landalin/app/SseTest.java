package com.landalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SseTest {

  private final List<String> frames = new ArrayList<>();
  private final Sse sse =
      new Sse((id, event, data) -> frames.add(id + "|" + event + "|" + data), "4");

  private void feed(String... lines) throws Exception {
    for (String line : lines) sse.line(line);
  }

  @Test
  public void dataLinesJoinCommentsAreSkippedAndAFrameWithoutDataIsNotDispatched()
      throws Exception {
    feed(": keep-alive", "", "data: a", ": note", "data:  b", "data", "");
    feed("event: revoked", "data:", "");
    feed("event: ping", "");
    assertEquals(Arrays.asList("4|message|a\n b\n", "4|revoked|"), frames);
  }

  @Test
  public void idsCarryForwardAndAnEmptyIdClearsThem() throws Exception {
    feed("data: w", "", "id: 5", "data: x", "", "data: y", "", "id:", "data: z", "");
    assertEquals(Arrays.asList("4|message|w", "5|message|x", "5|message|y", "null|message|z"),
        frames);
    assertNull(sse.lastId());
    // A frame without data still moves the id.
    feed("id: 7", "");
    assertEquals("7", sse.lastId());
  }
}
