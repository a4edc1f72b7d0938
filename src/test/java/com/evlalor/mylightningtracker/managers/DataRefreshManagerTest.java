package com.evlalor.mylightningtracker.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonParseException;

import org.junit.Test;

public class DataRefreshManagerTest {

    @Test
    public void parsesTheStrikesAnswer() {
        final DataRefreshManager.StrikesAnswer answer = DataRefreshManager.parse(
                "{\"radarTimestamp\":1700000000,\"alertTime\":1700000100,\"strikes\":[{\"latitude\":35.5,\"longitude\":-97.5,\"time\":1700000000123}]}");

        assertEquals(1700000000L, answer.radarTimestamp);
        assertEquals(1700000100L, answer.alertTime);
        assertEquals(1, answer.strikes.size());
        assertEquals(-97.5, answer.strikes.get(0).longitude, 0);
        assertEquals(1700000000123L, answer.strikes.get(0).time);
    }

    @Test
    public void emptyOrMalformedAnswersAreParseErrors() {
        for (final String body : new String[]{"", "{\"strikes\":[{\"latitude\":", "<html>busy</html>"}) {
            assertThrows(body, JsonParseException.class, () -> DataRefreshManager.parse(body));
        }
    }
}
