/*
 * Robolectric tests of the SDK core driven through Sonic.get() against a local test server started
 * before each test. setUp resets the SDK and unregisters the UI receiver. initializeAndWait then
 * registers with GUID and waits for offline content, registration and three stored locations.
 * Client records every callback, and the tests check its records, database row counts, activation
 * broadcasts and the server's request log. Host runs started services and polls conditions until
 * they hold.
 */
package com.cyberen.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.cyberen.sdk.core.internal.Constants;
import com.cyberen.sdk.core.internal.SonicInternal;
import com.cyberen.sdk.core.internal.db.DatabaseHelper;
import com.cyberen.sdk.core.objects.SonicActivation;
import com.cyberen.sdk.core.objects.SonicContent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import testhost.Host;

/**
 * What the SDK core does, run through Sonic.get() against the stand-in Cyberen server.
 */
@RunWith(RobolectricTestRunner.class)
public class SonicCoreTest {
	/**
	 * The application GUID the test server accepts. failedRequestIsRetriedOnceThenReported uses an
	 * unknown one instead.
	 */
	static final String GUID = "6506-demo-guid";

	/**
	 * acceptCodes is the answer returned from didHearCode. When it is false,
	 * refusedCodeLoadsNothing shows that no activation request is made.
	 */
	static class Client implements SonicClient {
		boolean acceptCodes = true;
		final List<String> heard = new ArrayList<String>();
		/**
		 * One entry per didReceiveActivations call, in order, so entry n-1 is the nth callback of
		 * the whole test. hear relies on this.
		 */
		final List<List<SonicActivation>> activations = new ArrayList<List<SonicActivation>>();
		/**
		 * Stays null until cacheOfflineContent is called. initializeAndWait polls for that.
		 */
		List<SonicContent> offline;

		@Override
		public boolean didHearCode(Sonic sonic, String code, long timeInterval) {
			heard.add(code);
			return acceptCodes;
		}

		@Override
		public void didReceiveActivations(Sonic sonic, List<SonicActivation> list) {
			activations.add(list);
		}

		@Override
		public void cacheOfflineContent(Sonic sonic, List<SonicContent> contents) {
			offline = contents;
		}

		@Override
		public void deletedContentWithIdentifier(Integer contentIdentifier) {
		}
	}

	StandInServer server;
	Client client = new Client();
	SonicInternal sonic;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		// sonic is taken after the reset, so the assertions read the internal state as reset for
		// this test.
		Host.resetSdk();
		sonic = SonicInternal.getInternal();
		// The core alone: the UI, whose receiver the manifest registers, is not started here.
		for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(Host.app()).getRegisteredReceivers()) {
			// Matched by type, so any other registered receivers stay in place.
			if (wrapper.broadcastReceiver instanceof com.cyberen.sdk.ui.SonicUIBroadcastReceiver) {
				Host.app().unregisterReceiver(wrapper.broadcastReceiver);
			}
		}
	}

	private void initialize(String guid) throws Exception {
		Sonic.get().initialize(Host.app(), client, guid);
		// Runs the services that initialize started. The first test shows that this leaves the
		// SDK's context set to the SonicService.
		Host.runServices();
	}

	private void initializeAndWait() throws Exception {
		initialize(GUID);
		// Registration and offline content arrive separately, so both are awaited before moving
		// on.
		Host.await("registration and offline content", () -> client.offline != null
				&& sonic.getPreferences().getBoolean(Constants.PREF_REGISTERED, false));
		// The geo-fence test relies on the three locations stored from the server's data.
		Host.await("locations", () -> count("locations") == 3);
	}

	/**
	 * Raw row count. Table names are fixed strings in these tests, so concatenating them is all
	 * the query needs.
	 */
	private long count(String table) {
		return DatabaseHelper.get().getReadableDatabase().compileStatement("select count(*) from " + table)
				.simpleQueryForLong();
	}

	/**
	 * callbacks is the running total for the test, not a count for this code. After 1001 produced
	 * two callbacks, hear(2002, 3) returns the third list.
	 */
	private List<SonicActivation> hear(long code, int callbacks) {
		Sonic.get().simulateBeaconCode(code);
		Host.await("activations for " + code, () -> client.activations.size() >= callbacks);
		return client.activations.get(callbacks - 1);
	}

	/**
	 * The content-id lists of all activation broadcasts, in the order they were sent. In
	 * heardCodeMakesCachedAndServerActivations they line up one-to-one with the client's
	 * callbacks.
	 */
	private List<List<Integer>> broadcastIds() {
		List<List<Integer>> ids = new ArrayList<List<Integer>>();
		for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
			if ("com.cyberen.sdk.ACTION_ACTIVATIONS_RECEIVED".equals(sent.getAction())) {
				ids.add(sent.getIntegerArrayListExtra("com.cyberen.sdk.EXTRA_CONTENT_IDS"));
			}
		}
		return ids;
	}

	@Test
	public void initializeRegistersAndCachesOfflineContent() throws Exception {
		initializeAndWait();

		assertTrue(sonic.useLocation());
		assertTrue(sonic.useBackground());
		assertTrue("service context set by SonicService", sonic.getContext() instanceof SonicService);
		// The server's data gives two offline contents under one trigger, which is mapped to both.
		assertEquals(2, client.offline.size());
		assertEquals(1, count("content_triggers"));
		assertEquals(2, count("content_trigger_content_mapping"));
		assertEquals("Backstage Pass", Sonic.get().getContent(101).getTitle());
		// The first initialize request's JSON body carries the GUID as applicationGuid.
		assertEquals(GUID, new JSONObject(server.requests("/api/initialize").get(0).text()).getString("applicationGuid"));
	}

	@Test
	public void unreadableTriggerKeepsTheOfflineCache() throws Exception {
		initializeAndWait();
		// Counted first, because initialization has already requested the triggers, so only the
		// two new requests are compared.
		int before = server.requests("/api/offlineContentTriggers").size();
		// Switching the stored GUID makes the trigger request fail, so the test can check what
		// happens to the existing cache.
		sonic.getPreferences().edit().putString(Constants.APPLICATION_GUID, "6506-broken-guid").commit();

		sonic.updateCacheContent();
		Host.await("two attempts", () -> server.requests("/api/offlineContentTriggers").size() == before + 2);
		Host.await("failure handled", () -> true);
		assertEquals("the old trigger's mappings are kept", 2, count("content_trigger_content_mapping"));
	}

	@Test
	public void heardCodeMakesCachedAndServerActivations() throws Exception {
		initializeAndWait();

		// Code 1001 matches the cached trigger. It first yields the two cached activations
		// locally, then an empty server answer, so two callbacks in all.
		Sonic.get().simulateBeaconCode(1001);
		Host.await("cached and server activations", () -> client.activations.size() == 2);
		List<SonicActivation> cached = client.activations.get(0);
		assertEquals(2, cached.size());
		assertEquals("the server has none of its own for 1001", 0, client.activations.get(1).size());
		// Broadcasts mirror the two callbacks: 101 and 102 from the cache, then none.
		assertEquals(List.of(List.of(101, 102), List.of()), broadcastIds());
		// Cached activations are reported to the server, which then knows each uuid. Each
		// activation's content points back to its activation uuid.
		Host.await("cached activations reported", () -> !server.requests("/api/createCachedActivations").isEmpty());
		for (SonicActivation activation : cached) {
			assertNotNull(server.activation(activation.getUuid()));
			assertEquals(activation.getUuid(), activation.getContent().getActivationUuid());
		}

		// The third callback overall, because 1001 already produced two.
		List<SonicActivation> fromServer = hear(2002, 3);
		assertEquals(1, fromServer.size());
		SonicActivation activation = fromServer.get(0);
		assertEquals(2002, activation.getBeaconId());
		// The third broadcast belongs to 2002.
		assertEquals(List.of(201), broadcastIds().get(2));
		assertEquals("Setlist", activation.getContent().getTitle());
	}

	@Test
	public void contentQueriesSplitActiveAndScheduledContent() throws Exception {
		initializeAndWait();
		// 2002 gives the first callback and 3003 the second. Their contents are 201 and 301.
		SonicActivation setlist = hear(2002, 1).get(0);
		hear(3003, 2);

		List<SonicContent> active = Sonic.get().getAllActiveContent();
		assertEquals(1, active.size());
		assertEquals(201, active.get(0).getId());
		// 301, from 3003, is scheduled for a later time, so it is listed as future and not as
		// active.
		List<SonicContent> future = Sonic.get().getAllScheduledContentInTheFuture();
		assertEquals(1, future.size());
		assertEquals(301, future.get(0).getId());
		// 4 is 101 and 102 from the offline cache plus 201 and 301.
		assertEquals("offline content is stored but never activated", 4, Sonic.get().getAllContent().size());

		// Content looked up by its activation's uuid, which also links back to that activation.
		SonicContent byUuid = Sonic.get().getContent(setlist.getUuid());
		assertEquals(201, byUuid.getId());
		assertEquals(setlist.getUuid(), byUuid.getActivation().getUuid());
		assertEquals(2002, sonic.getActivation(setlist.getUuid()).getBeaconId());
		assertNull(Sonic.get().getContent("no-such-uuid"));
	}

	@Test
	public void activeContentRulesExpiredAndOrder() throws Exception {
		initializeAndWait();
		long now = System.currentTimeMillis();
		// Expired one second ago, so excluded even though it was activated.
		content(1, now - 1000, 1, now - 50);
		// expiresOn 0 counts as never expiring.
		content(2, 0, 1, now - 100);
		// Expires in the future and is the most recently updated, so it comes first.
		content(3, now + 60000, 1, now - 10);
		// Zero activations, so excluded.
		content(4, 0, 0, now);

		List<SonicContent> active = Sonic.get().getAllActiveContent();
		List<Long> ids = new ArrayList<Long>();
		for (SonicContent content : active) {
			ids.add(content.getId());
		}
		// showTime and lastUpdated are given the same value, so this order does not tell which of
		// the two sorts the list.
		assertEquals("expired and never-activated content left out, newest first", List.of(3L, 2L), ids);
	}

	/**
	 * Writes a row straight through the DAO, bypassing the server, with show time and last update
	 * both set to lastUpdated.
	 */
	private void content(long id, long expiresOn, long activations, long lastUpdated) throws Exception {
		SonicContent content = new SonicContent();
		content.setId(id);
		content.setExpiresOn(expiresOn);
		content.setNumberActivations(activations);
		content.setShowTime(lastUpdated);
		content.setLastUpdated(lastUpdated);
		DatabaseHelper.get().getContentDao().create(content);
	}

	@Test
	public void engagedContentReportsTheActivation() throws Exception {
		initializeAndWait();
		SonicActivation activation = hear(2002, 1).get(0);

		// Engaging the content reports its activation's uuid to the server, which is awaited
		// below.
		Sonic.get().engagedContent(activation.getContent());

		Host.await("engaged", () -> server.engaged().contains(activation.getUuid()));
	}

	@Test
	public void locationUpdatesFlipTheGeoFenceAndListening() throws Exception {
		initializeAndWait();

		// A point inside the geo-fence. Entering it starts listening once the services run.
		sendLocation(40.7506, -73.9935);
		assertTrue(sonic.isInGeoFence());
		Host.runServices();
		assertTrue(sonic.getPreferences().getBoolean(Constants.PREF_LISTENING_CURRENTLY_RUNNING, false));

		// A second point inside starts no service, because nothing changes.
		sendLocation(40.7507, -73.9933);
		assertTrue("no flip while inside", shadowOf(Host.app()).getNextStartedService() == null);

		// A point far outside leaves the fence, and listening stops after the services run.
		sendLocation(51.5, -0.12);
		assertFalse(sonic.isInGeoFence());
		Host.runServices();
		assertFalse(sonic.getPreferences().getBoolean(Constants.PREF_LISTENING_CURRENTLY_RUNNING, true));

		Sonic.get().shutdown();
		Host.runServices();
		// After shutdown, even an inside point leaves isInGeoFence false.
		sendLocation(40.7506, -73.9935);
		assertFalse("no check once the engine is shut down", sonic.isInGeoFence());
	}

	/**
	 * Builds the SDK's geo-update broadcast, carrying a network-provider location under the key
	 * LocationManager uses for location changes.
	 */
	private void sendLocation(double latitude, double longitude) {
		Location location = new Location("network");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		Host.app().sendBroadcast(new Intent("com.cyberen.sdk.ACTION_GEO_UPDATE")
				.putExtra(LocationManager.KEY_LOCATION_CHANGED, location));
		Host.await("location handled", () -> true);
	}

	@Test
	public void listeningShutdownAndResetGoThroughTheService() throws Exception {
		initializeAndWait();
		hear(2002, 1);

		Sonic.get().startListening();
		// The pref is set by the service, so it is read only after the services run.
		Host.runServices();
		assertTrue(sonic.getPreferences().getBoolean(Constants.PREF_LISTENING_CURRENTLY_RUNNING, false));
		Sonic.get().stopListening();
		Host.runServices();
		assertFalse(sonic.getPreferences().getBoolean(Constants.PREF_LISTENING_CURRENTLY_RUNNING, true));

		Sonic.get().reset();
		Host.await("reset", () -> true);
		// reset empties the content, activation, locations and trigger tables.
		assertEquals(0, count("content") + count("activation") + count("locations") + count("content_triggers"));
		List<List<Integer>> ids = broadcastIds();
		// The last broadcast after reset carries an empty id list.
		assertEquals(List.of(), ids.get(ids.size() - 1));

		Sonic.get().shutdown();
		Host.runServices();
		// shutdown closes the database helper and clears the SDK's context.
		assertNull("database closed", DatabaseHelper.get());
		assertNull(sonic.getContext());
	}

	@Test
	public void deviceIdIsKeptAcrossRestarts() throws Exception {
		// Needs no initialize. The id survives resetSdk and is 32 characters long.
		String id = Sonic.get().getDeviceId(Host.app());
		Host.resetSdk();
		assertEquals(id, Sonic.get().getDeviceId(Host.app()));
		assertEquals(32, id.length());
	}

	@Test
	public void refusedCodeLoadsNothing() throws Exception {
		initializeAndWait();
		client.acceptCodes = false;
		// Counted before the code, so only requests caused by the refused code would change the
		// number.
		int asked = server.requests("/api/activation").size();

		Sonic.get().simulateBeaconCode(2002);
		// Codes reach didHearCode as decimal strings.
		Host.await("code heard", () -> client.heard.contains("2002"));

		assertEquals(asked, server.requests("/api/activation").size());
		assertTrue(client.activations.isEmpty());
	}

	@Test
	public void failedRequestIsRetriedOnceThenReported() throws Exception {
		int before = server.requests("/api/initialize").size();
		// The server rejects this GUID, so initialization fails.
		initialize("unknown-guid");

		// Two attempts in all: the first and one retry.
		Host.await("two attempts", () -> server.requests("/api/initialize").size() == before + 2);
		Host.await("failure handled", () -> true);
		assertFalse(sonic.getPreferences().getBoolean(Constants.PREF_REGISTERED, false));
		// Waits briefly to show that no third attempt follows.
		Thread.sleep(200);
		assertEquals(before + 2, server.requests("/api/initialize").size());
	}
}
