/*
 * Checks that a TaskCahngeStatusRequest survives toJson followed by fromJson with its fields, its
 * first photo slot and its generated file name intact.
 */
package com.obletor.app.courier.kuriersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskCahngeStatusRequestTest {

    @Test
    public void jsonRoundTripKeepsTheStoredFieldsAndTheFileName() throws Exception {
        TaskCahngeStatusRequest request = new TaskCahngeStatusRequest();
        request.taskId = 7;
        request.url = "https://example.test/task";
        request.sessionKey = "key";
        request.text = "Doręczono";
        request.recived_time = "10:15";
        request.recived_person = "Jan Kowalski";
        request.timestamp = "123";
        // Only the first photo slot is filled; the assertion on slot 1 checks that unset slots
        // come back null.
        request.listOfPhotos[0] = "photo_1.jpg";

        TaskCahngeStatusRequest read = new TaskCahngeStatusRequest();
        read.fromJson(request.toJson());

        assertEquals(7, read.taskId);
        assertEquals("https://example.test/task", read.url);
        assertEquals("key", read.sessionKey);
        assertEquals("Doręczono", read.text);
        assertEquals("10:15", read.recived_time);
        assertEquals("Jan Kowalski", read.recived_person);
        assertEquals("photo_1.jpg", read.listOfPhotos[0]);
        assertNull(read.listOfPhotos[1]);
        // The name combines the timestamp "123" and the taskId 7; timestamp is checked only
        // through this name.
        assertEquals("task_123_7.json", read.generateName());
    }
}
