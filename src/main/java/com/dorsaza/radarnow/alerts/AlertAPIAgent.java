/*
 * Keeps the device's AlertAPI registration in step with the alerts-enabled flag, the location and
 * the push id, and pulls the alerts for the returned FIPS into the database. Observers on those
 * inputs call onObservedDataChanged, which decides whether anything moved and posts
 * notifyAlertAPI. notifyAlertAPI sends the registration on a background queue, reads and stores
 * the FIPS alerts, saves the registered state in Settings, and retries on failure. A separate
 * refresh trigger only rereads alerts for the current FIPS. All network and parse work runs on one
 * operation queue, and two atomic sequence counters let only the most recent send or refresh do
 * its work.
 */
package com.dorsaza.radarnow.alerts;

import android.location.Location;
import android.text.TextUtils;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.URLStream;
import com.fentavik.lib.properties.StringProperty;
import com.dorsaza.lib.LocationHelper;
import com.dorsaza.lib.ObservableTrigger;
import com.dorsaza.lib.Observer;
import com.dorsaza.radarnow.api.networking.AlertAPIReadAlertsResponse;
import com.dorsaza.radarnow.api.networking.AlertAPIReadAlertsUrl;
import com.dorsaza.radarnow.api.networking.AlertAPIRegistrationResponse;
import com.dorsaza.radarnow.api.networking.AlertAPIRegistrationUrl;
import com.dorsaza.radarnow.api.networking.RegistrationManager;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.CurrentFIPS;
import com.dorsaza.radarnow.core.app.CurrentLocation;
import com.dorsaza.radarnow.core.app.Factory;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.consts.ClientConsts;
import com.dorsaza.radarnow.core.settings.Settings;
import com.dorsaza.radarnow.gcm.AlertParser;
import com.dorsaza.radarnow.gcm.GCMStatusBarNotification;
import com.dorsaza.radarnow.ui.AboutUI;
import com.dorsaza.radarnow.util.appcontext.App;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("UnusedDeclaration")
public class AlertAPIAgent
{
  /**
   * Each send or refresh takes the next number. A queued job whose number is no longer current
   * finishes at once with true, so only the latest request reaches the network. The counters are
   * static, so all instances share them.
   */
  static final AtomicInteger sendGCMsequenceGenerator = new AtomicInteger(1);
  static final AtomicInteger refreshAlertsSequenceGenerator = new AtomicInteger(1);
  
  /**
   * Single queue for all AlertAPI work. readAlertsFromAPI asserts that it runs here, and
   * overrideAlerts waits behind any queued reads.
   */
  protected OperationQueue mAlertApiQueue;
  final Observer<Object> mRegistrationObserver = new Observer<Object>()
    {
      @Override
      public void onUpdate( Object item )
      {
        onObservedDataChanged();
      }
    };
  /**
   * Fires on the refresh trigger. It only rereads alerts for the stored FIPS and never
   * re-registers.
   */
  final Observer<Object> mReadAlertsObserver = new Observer<Object>()
    {
      @Override
      public void onUpdate( Object item )
      {
        MightyLog.i("Alerts: Triggered alerts refresh while fips = [%s]", mCurrentFIPS.getFIPS() );
        scheduleReadAlertsFromAPI();
      }
    };
  
  private final AlertsEnabled mAlertsEnabled;
  private final CurrentLocation mCurrentLocation;
  private final CurrentFIPS mCurrentFIPS;
  private final ObservableTrigger mAlertsRefreshTrigger;
  private final StringProperty mLastGCMRegStatus;

  /**
   * One Runnable instance is kept so that postDelayedAndRemoveExisting can match and replace the
   * pending post of it.
   */
  protected final Runnable notifyAlertAPI = new Runnable(){
    @Override
    public void run( )
    {
      notifyAlertAPI();
    }
  };
  
  public AlertAPIAgent(Factory appFactory, AlertsEnabled alertsEnabled, CurrentLocation currentLocation,
      CurrentFIPS currentFIPS, ObservableTrigger alertsRefreshTrigger)
  {
  	mAlertApiQueue = appFactory.newOperationQueue();
  	mAlertsEnabled = alertsEnabled;
    mCurrentLocation = currentLocation;
    mCurrentFIPS = currentFIPS;
    mAlertsRefreshTrigger = alertsRefreshTrigger;
    
    mLastGCMRegStatus = RadarNow.core().settings().lastGCMRegStatus;
    
    mAlertsEnabled.events().addSimpleObserver(mRegistrationObserver);
    mCurrentLocation.events().addSimpleObserver(mRegistrationObserver);
    mAlertsRefreshTrigger.events().addSimpleObserver(mReadAlertsObserver);
    // A new push token is sent to the AlertAPI like a location change.
    RadarNow.core().gcmRegistration().events().addSimpleObserver(mRegistrationObserver);
    // Requested after the observer is attached, so any change this update reports reaches
    // onObservedDataChanged.
    RadarNow.core().gcmRegistration().updateGCMRegId();
  }
  
  /**
   * Re-registers when the enabled flag was never stored or differs from the stored one, when the
   * location moved more than 10 miles, when either location is missing, or when the push id differs
   * from the one last sent. Warnings being disabled cancels all of these.
   */
  protected void onObservedDataChanged()
  {
    boolean shouldUpdate = false;
    
    Boolean lastRegisteredAlertsEnabled = Settings.lastRegisteredAlertsEnabled().get();
    if( !Settings.lastRegisteredAlertsEnabled().hasValue() ||
      mAlertsEnabled.get() != lastRegisteredAlertsEnabled )
    {
      shouldUpdate = true;
      MightyLog.i("Alerts: Enable/disable has changed: %s", mAlertsEnabled.get() );
    }
    
    Location currentLocation = mCurrentLocation.get();
    // Debug builds fail fast on a missing location. Release builds fall through to the re-register
    // branch below.
    if( GenericUtils.isDebugBuild() && currentLocation == null )
      throw new RuntimeException("Alerts: Current location should not be null");

    Location lastRegisteredLocation = Settings.lastRegisteredLocation().get();
    double distInMiles = 0;
    if( currentLocation != null && lastRegisteredLocation != null )
    {
      distInMiles = LocationHelper.distanceInMiles(currentLocation, lastRegisteredLocation);
      // For example, a 12-mile move re-registers, while an 8-mile move alone does not.
      if( distInMiles > 10 )
      {
        shouldUpdate = true;
        MightyLog.i(
          "Alerts: change location: \n" +
          " FROM --> [%s]\n"+
          " TO --> [%s]\n" +
          " BY DISTANCE --> [%s mi]", lastRegisteredLocation, currentLocation, distInMiles );
      } 
    } 
    else
    {
      // Without both locations to compare, always re-register
      shouldUpdate = true;
      MightyLog.i("Alerts: change location: TO --> [%s]", currentLocation );
    }
    
    String gcmrid = RadarNow.core().gcmRegistration().getGCMRegId();
    if( !TextUtils.equals( gcmrid, Settings.lastRegisteredGcmrid().get() ) )
    {
      shouldUpdate = true;
      MightyLog.i("Alerts: GCMrid has changed: [%s]", gcmrid );
    }

    if( !Warnings.isEnabled() )
      shouldUpdate = false;
    if( !shouldUpdate )
      return;
    
    MightyLog.i("Alerts: Will notify AlertAPI about the change");
    // The pending post is replaced each time, so several changes within 500 ms lead to one
    // registration.
    ThisApp.handler().postDelayedAndRemoveExisting(notifyAlertAPI, 500  );
  }
  
  protected void setIsUpdating( boolean value )
  {
    mCurrentFIPS.isUpdating.set(value);
  }
  
  protected void notifyAlertAPI()
  {
    // The flag stays set until the latest send finishes and clears it on the handler.
    setIsUpdating(true);
    sendGCMRegIdToBackend().then( new Promise.PromisedRunnable<Boolean>() {
      @Override
      public void run()
      {
        boolean success = promise().get();
        if( success )
          return;
        
        // Superseded sends resolve true, so only a real failure or a missing registration id
        // reaches this point. In tests no retry is scheduled.
        if( TestHelper.isInTests() )
          return;
        
        ThisApp.handler().postDelayedAndRemoveExisting(notifyAlertAPI, ClientConsts.RETRY_SENDING_GCMRID_DELAY );
        MightyLog.i("Alerts: Retrying sendGCMRegIdToBackend");
      }
    } );
  }
  
  protected Promise<Boolean> sendGCMRegIdToBackend()
  {
    // Incremented before the registration-id check, so even a call that returns false at once
    // makes any earlier queued send give up.
    final int sendGCMsequenceId = sendGCMsequenceGenerator.incrementAndGet();
    
    if( !RegistrationManager.hasRegistrationId() )
      return new Promise<Boolean>().set( false );
    
    final String rid = RegistrationManager.registrationId();
    // Location, push id, previous id and enabled flag are captured on the calling thread. The
    // background step uses this snapshot, not live values.
    final AlertsState state = new AlertsState();
    state.location = mCurrentLocation.get();
    state.gcmrid = RadarNow.core().gcmRegistration().getGCMRegId();
    state.prevGcmrid = Settings.lastRegisteredGcmrid().get();
    state.isAlertsEnabled = mAlertsEnabled.get();
    return alertApiQueue().run( new OperationQueue.BackgroundRunnable<Boolean>("Send GCMRegId to AlertAPI") {
      @Override
      protected void internalRun( )
      {
        boolean isSuccess = false;
        // A newer send was requested while this one waited. Returning true keeps notifyAlertAPI
        // from scheduling a retry.
        if( sendGCMsequenceGenerator.get() != sendGCMsequenceId )
        {
          promise().set(true);
          return;
        }
        AlertAPIRegistrationUrl regURL = AlertAPIRegistrationUrl.create( RadarNowApp.balancerIdRegistration() )
          .setAppver( AboutUI.getVersionForRegistration() )
          .setRid( rid )
          .setGcmRid( state.gcmrid )
          .setPreviousGcmRid( state.prevGcmrid )
          .setLocation( state.location )
          .setIsAlertsEnabled(state.isAlertsEnabled)
          .get();
        
        MightyLog.i("Alerts: Registration URL: [%s]", regURL.toString() );
          
        // Blocks this background thread until Volley delivers the response.
        String responseResult = (String) URLStream.readURLAsStringUsingVolley( regURL, RadarNow.core().networkRequestQueue() ).get();
        AlertAPIRegistrationResponse response = new AlertAPIRegistrationResponse( responseResult );
        MightyLog.i("Alerts: Registration: success = [%s], response = [%s]", response.isConnectionSuccess(), responseResult );
        isSuccess = response.isConnectionSuccess();
        if( isSuccess )
        {
          state.fips = response.fips();
          state.county = response.county();
        }
          
        // For example, a connected response with an error flag gives "Error, on " followed by the
        // current time, and no connection gives "Failure".
        String status = !isSuccess? "Failure" : response.isError()? "Error" : "Success";       
        String statusWithDate = String.format("%s, on %s", status, ThisApp.datetimeFormatter.format( new Date()) );
        mLastGCMRegStatus.postSet( statusWithDate );
        MightyLog.i("Alerts: Updated gcmRegStatus to [%s]", statusWithDate );

        // Rechecked after the network call. If a newer send started meanwhile, this result is
        // neither stored nor used to read alerts, but the promise still reports the connection
        // outcome.
        if( isSuccess && sendGCMsequenceGenerator.get() == sendGCMsequenceId )
        {
          state.isSaveStateToSettings = true;
          // For a FIPS of "00000", no alerts are read and Settings stay unchanged, yet the send
          // still counts as a success.
          if( !state.fips.equals("00000") )
            isSuccess = readAlertsFromAPI(state);  
        }
        
        // Cleared on the handler thread and only by the latest send, so an older send cannot clear
        // the flag while a newer one runs.
        ThisApp.handler().post( new Runnable(){
          @Override public void run() {
            if( sendGCMsequenceId == sendGCMsequenceGenerator.get() )
              setIsUpdating(false);
          }} );
        promise().set( isSuccess );
      }
    });
  }
  
  /**
   * Runs on the alert queue and blocks on both the download and the database save, returning the
   * connection outcome. With a null FIPS no request is made: the empty text is parsed and saved as
   * if it had been read, and the method returns true.
   */
  protected boolean readAlertsFromAPI( final AlertsState state )
  {
    MightyLog.i("Alerts: Start reading alerts for FIPS: [%s]", state.fips );
    alertApiQueue().shouldBeCurrentQueue();

    String responseResult = "";
    boolean connectionSuccess = true;
    if( state.fips != null )
    {
      AlertAPIReadAlertsUrl readUrl =
        AlertAPIReadAlertsUrl.create()
          .setFIPS( state.fips )
          .get();
      MightyLog.i("Alerts: Read URL: [%s]", readUrl.toString() );
      
      // Synchronous read on the alert queue.
      responseResult = URLStream.readURLAsString( readUrl.format() );
      AlertAPIReadAlertsResponse response = new AlertAPIReadAlertsResponse( responseResult );
      MightyLog.i("Alerts: Read: success = [%s], response size = [%s]", response.isConnectionSuccess(), responseResult!=null? GenericUtils.formatByteSize(responseResult.length()) : "-" );
      connectionSuccess = response.isConnectionSuccess();
    }

    if( connectionSuccess )
    {
      AlertParser alertsParser = saveInDatabase( responseResult ).get();
      // Only a send that is still the latest sets this flag, so a plain refresh leaves the stored
      // registration untouched.
      if( state.isSaveStateToSettings )
      {
        Settings.lastRegisteredLocation().set( state.location );
        Settings.lastRegisteredGcmrid().set( state.gcmrid );
        Settings.lastRegisteredAlertsEnabled().set( state.isAlertsEnabled );
        Settings.lastFIPS().set( state.fips );
        Settings.lastFIPSCountyName().set( state.county );
        mCurrentFIPS.update();
        MightyLog.i("Alerts: Updated last FIPS settings [%s, %s]", state.fips, state.county );
      }
      onAlertsSaved(alertsParser, state.isSaveStateToSettings);
    }
    return connectionSuccess;
  }
  
  /**
   * A request superseded while queued resolves true without doing any work. A missing or "00000"
   * FIPS resolves false with no request.
   */
  protected Promise<Boolean> scheduleReadAlertsFromAPI()
  {
    MightyLog.i("Alerts: Will refresh alerts.");
    final int sequenceId = refreshAlertsSequenceGenerator.incrementAndGet();
    return alertApiQueue().run( new OperationQueue.BackgroundRunnable<Boolean>("Refresh alerts") {
      @Override
      protected void internalRun() {
        if( sequenceId != refreshAlertsSequenceGenerator.get() )
        {
          promise().set( true );
          return;
        }
        final AlertsState state = new AlertsState();
        state.fips = mCurrentFIPS.getFIPS();
        boolean success = false;
        if( state.fips == null || state.fips.equals("00000") )
        {
          promise().set(false);
          return;
        }
        success = readAlertsFromAPI( state );

        promise().set(success);
      }
    });
  }

  /**
   * The result resolves only after parse and save finish, and callers on the alert queue block on
   * it through get(). If parse throws, the result resolves with the unsaved parser.
   */
  protected Promise<AlertParser> saveInDatabase( final String responseResult )
  {
    final AlertParser parser = new AlertParser( App.context() );
    final Promise<AlertParser> result = new Promise<AlertParser>();
    try
    {
      parser.parse( responseResult )
        .thenASAP( new Runnable() {
          @Override
          public void run() {
            MightyLog.i("Alerts: Will save alerts in Database");
            // Waits for the save to complete before the result resolves.
            parser.save().awaitSafe(); 
            result.set(parser);
          } } );
    }
    catch( Exception ex )
    {
      MightyLog.e("Alerts: Read alerts Exception: [%s]", ex.getMessage() );
      result.set(parser);
    } 
    return result;
  }
  
  protected void onAlertsSaved( final AlertParser parser, boolean isSaveStateToSettings )
  {
    int count = parser.getCount();
    MightyLog.i("Alerts: Saved [%s] alerts in Database", count );
    // The flag follows the count, so zero alerts clears it.
    Settings.hasAlertsForCurrentFIPS().set( count > 0 );
    // A send that saved new state broadcasts even when the alert set is unchanged, because the
    // stored FIPS may now be different.
    if( parser.isChanged() || isSaveStateToSettings )
      WarningBroadcaster.instance().updatedWarnings();
    else
      MightyLog.i("Alerts: No changes detected.");

    // Each warning that just arrived raises a notification when its action asks for one. The
    // stored copies are read, because they carry the visibility the save has just computed.
    final List<WarningRecord> justArrived = parser.getJustArrived();
    if( !justArrived.isEmpty() )
      RadarNowApp.inDatabase( new Runnable() {
        @Override
        public void run() {
          for( WarningRecord arrived : justArrived )
            for( WarningRecord rec : WarningRecord.find( App.context(), WarningRecord.class, "msgid = ?", new String[]{ String.valueOf( arrived.getMsgid() ) } ) )
            {
              GCMStatusBarNotification p = GCMStatusBarNotification.getNotificationParamsFor( rec );
              if( p != null )
                GCMStatusBarNotification.generateNotification( App.context(), p.event, p.msgid, p.makeSound, p.soundCode );
            }
        } } );
  }

  /**
   * Replaces the stored alerts with the given text, which has the format of the alert file, as a
   * read from the API would.
   */
  public void overrideAlerts( final String alertsTxt )
  {
    // Runs on the alert queue, so it waits for queued reads, and later reads may replace it.
    // Passing false leaves Settings alone and broadcasts only if the parser saw changes.
    alertApiQueue().run( new OperationQueue.BackgroundRunnable<Boolean>("Override alerts") {
      @Override
      protected void internalRun()
      {
        AlertParser alertsParser = saveInDatabase( alertsTxt ).get();
        onAlertsSaved( alertsParser, false );
        promise().set( true );
      }
    });
  }
  
  public OperationQueue alertApiQueue()
  {
  	return mAlertApiQueue;
  }
  
  /**
   * Snapshot handed from the calling thread to the queue. fips and county are filled from the
   * registration response, and isSaveStateToSettings marks a send whose result may be stored.
   */
  static protected class AlertsState
  {
    Location location;
    String fips;
    String gcmrid;
    boolean isAlertsEnabled;
    boolean isSaveStateToSettings;
    String prevGcmrid;
    String county;
  }

}
