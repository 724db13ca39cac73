package com.bralatro.jump.server;

import com.bralatro.application.dto.WireApplication;
import com.bralatro.jump.devices.ui.dialogs.JumpDevicesUISelectorPredictor;
import com.solviza.coreserv.repository.notification.NotificationChannel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the repository server: the folder named by the system property jump.server.dir
 * holds one sub-folder per organisation, with applications.txt (one application name a line) and
 * events.csv (one repository event a line, columns in the order of the constants below). An
 * organisation without a folder can't be reached.
 */
public class RepositoryServer {

	public static final int TIME = 0, APPLICATION = 1, REFERENCE_DEVICE = 2, TARGET_DEVICE = 3, KIND = 4, ID = 5,
			NAME = 6, EVENT_TYPE = 7, ISSUE = 8;

	public static List<WireApplication> getApplications(String organization) throws IOException {
		List<WireApplication> apps = new ArrayList<WireApplication>();
		for (String line : Files.readAllLines(organizationFolder(organization).resolve("applications.txt"))) {
			if (!line.isBlank()) {
				apps.add(new WireApplication(line.trim()));
			}
		}
		return apps;
	}

	/**
	 * The organisation's events, oldest first, that are newer than since (ms) and match a channel.
	 */
	public static List<String[]> getEvents(String organization, List<NotificationChannel> channels, long since)
			throws IOException {
		List<String[]> events = new ArrayList<String[]>();
		for (String line : Files.readAllLines(organizationFolder(organization).resolve("events.csv"))) {
			String[] event = line.split(",", -1);
			if (event.length > ISSUE && !line.startsWith("#") && time(event) > since
					&& channels.stream().anyMatch(channel -> matches(channel, event))) {
				events.add(event);
			}
		}
		events.sort((a, b) -> Long.compare(time(a), time(b)));
		return events;
	}

	private static long time(String[] event) {
		return Instant.parse(event[TIME]).toEpochMilli();
	}

	private static boolean matches(NotificationChannel channel, String[] event) {
		return channel.getApplicationName().equals(event[APPLICATION])
				&& matchesDevice(channel.getReferenceDeviceId(), event[REFERENCE_DEVICE])
				&& matchesDevice(channel.getTargetDeviceId(), event[TARGET_DEVICE]);
	}

	private static boolean matchesDevice(String channelDeviceId, String eventDeviceId) {
		return channelDeviceId.equals(eventDeviceId)
				|| channelDeviceId.equals(JumpDevicesUISelectorPredictor.getGenericDevice().getDeviceId());
	}

	private static Path organizationFolder(String organization) throws IOException {
		Path folder = Paths.get(System.getProperty("jump.server.dir"), organization);
		if (!Files.isDirectory(folder)) {
			throw new IOException("The repository server can't be reached for organization " + organization);
		}
		return folder;
	}
}
