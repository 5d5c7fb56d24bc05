/*
 * Runs UploadManager against a local CloudServer that stores received files under a temporary
 * folder. setUp clears the analytics file list, starts the server, and stores its URL and the app
 * key in PrefHelper. Detections recorded through DetectionManager therefore land in a local file
 * that sync uploads. The tests check the uploaded contents and the cleanup after success, and that
 * a failed upload keeps the file for a later sync.
 */
package com.telmeno.naomicroservice.analyticsuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cloud.CloudServer;
import com.sun.net.httpserver.HttpServer;
import com.telmeno.naomicroservice.analyticsuploader.controllers.DetectionManager;
import com.telmeno.naomicroservice.analyticsuploader.controllers.UploadManager;
import com.telmeno.naomicroservice.analyticsuploader.helpers.FileHelper;
import com.telmeno.naomicroservice.analyticsuploader.models.AnalyticsFile;
import com.telmeno.naomicroservice.helpers.PrefHelper;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {
    private static final String KEY = "YOUR_NAO_API_KEY";
    private HttpServer cloud;
    private Path data;

    @Before
    public void setUp() throws Exception {
        AnalyticsFile.clearAll();
        data = Files.createTempDirectory("cloud");
        // Port 0 lets the system pick a free port, which is read back into the URL below.
        cloud = CloudServer.start(0, data);
        PrefHelper.instance().setActivity(RuntimeEnvironment.getApplication());
        PrefHelper.instance().put("[cloud]url", "http://127.0.0.1:" + cloud.getAddress().getPort());
        PrefHelper.instance().put("[logger]logs_app_key", KEY);
    }

    @After
    public void tearDown() {
        cloud.stop(0);
    }

    @Test
    public void detectionsOfASiteShareAFileThatIsUploadedUnderItsS3KeyThenRemoved() throws Exception {
        // An entrance and an exit for the same key and site 7 go into one shared file, so one file
        // is listed.
        DetectionManager.instance().sendDetectionEntrance(KEY, 7, "Hall");
        DetectionManager.instance().sendDetectionExit(KEY, 7, "Hall");
        List<AnalyticsFile> files = AnalyticsFile.all();
        assertEquals(1, files.size());
        AnalyticsFile file = files.get(0);

        // sync returns 1/1 for this run with one file.
        assertEquals("1/1", new UploadManager().sync());

        String uploaded = new String(Files.readAllBytes(data.resolve("analytics").resolve(file.getS3Key())), "UTF-8");
        String[] lines = uploaded.split("\r\n");
        assertEquals("Version 1", lines[0]);
        assertTrue(lines[2], lines[2].matches("\\d+;entrance;Hall"));
        assertTrue(lines[3], lines[3].matches("\\d+;exit;Hall"));
        assertTrue(file.getS3Key().startsWith("raw/" + KEY + "/7/detections/"));
        assertEquals(AnalyticsFile.DetectionFileStatus.UPLOADED, file.getStatus());
        // After a successful upload the file is marked UPLOADED, dropped from the list and deleted
        // from disk.
        assertTrue(AnalyticsFile.all().isEmpty());
        assertFalse(FileHelper.exist(file.getFilePath()));
    }

    @Test
    public void aFailedUploadLeavesTheFileToBeUploaded() {
        DetectionManager.instance().sendDetectionEntrance(KEY, 7, "Hall");
        AnalyticsFile file = AnalyticsFile.all().get(0);
        // With the server stopped, sync returns null, which didSuccess reports as a failure. The
        // file then stays on disk, still marked to be uploaded.
        cloud.stop(0);
        UploadManager uploadManager = new UploadManager();

        String results = uploadManager.sync();

        assertNull(results);
        assertFalse(uploadManager.didSuccess(results));
        assertTrue(file.isToBeUploaded());
        assertTrue(uploadManager.needToSynchronize());
        assertTrue(FileHelper.exist(file.getFilePath()));
    }
}
