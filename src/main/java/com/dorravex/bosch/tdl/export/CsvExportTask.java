/*
 * Exports one device's downloaded event records on a background thread and records each export in
 * a history content provider. onPreExecute creates the upload containers. doInBackground then
 * builds several outputs from the shared deviceState and the event array: a CSV buffer
 * (writeCsvHeader, appendEventRow, appendCsvRow), config, summary and data JSON strings turned
 * into .js files through asset templates, an email JSON and, when enabled, a data log that may be
 * gzipped and uploaded. The advertised thresholds use 255 to mean "not set", and each output
 * handles that value explicitly. The inserted history Uri, or null on failure, reaches
 * onPostExecute, which posts the outcome on the event bus.
 */
package com.dorravex.bosch.tdl.export;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.GsonBuilder;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.model.BleDeviceInfo;
import com.dorravex.bosch.tdl.model.DeviceSettings;
import com.dorravex.bosch.tdl.model.EventRecord;
import com.dorravex.bosch.tdl.model.FirmwareVersion;
import com.dorravex.bosch.tdl.model.SensorConfig;
import com.dorravex.bosch.tdl.communication.model.json.Email;
import com.dorravex.bosch.tdl.communication.model.json.Summary;
import com.dorravex.bosch.tdl.communication.pojo.Configurations;
import com.dorravex.bosch.tdl.communication.pojo.HumidityThreshold;
import com.dorravex.bosch.tdl.communication.pojo.LocationInfo;
import com.dorravex.bosch.tdl.communication.pojo.RegularEvent;
import com.dorravex.bosch.tdl.communication.pojo.ShockEvent;
import com.dorravex.bosch.tdl.communication.pojo.ShockThreshold;
import com.dorravex.bosch.tdl.communication.pojo.TdlAction;
import com.dorravex.bosch.tdl.communication.pojo.TdlRecording;
import com.dorravex.bosch.tdl.communication.pojo.TdlUploadData;
import com.dorravex.bosch.tdl.communication.pojo.TemperatureThreshold;
import com.dorravex.bosch.tdl.communication.pojo.TiltEvent;
import com.dorravex.bosch.tdl.communication.pojo.TiltThreshold;
import com.dorravex.bosch.tdl.communication.pojo.UploadHeader;
import com.dorravex.bosch.tdl.communication.pojo.UploadPayload;
import com.dorravex.bosch.tdl.events.DownloadEvent;
import com.dorravex.bosch.tdl.provider.HistoryContract;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.util.FeatureFlags;
import com.dorravex.bosch.tdl.util.FileUtils;
import com.dorravex.bosch.tdl.util.LogUtils;
import com.dorravex.bosch.tdl.webservice.ApiClient;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.otto.Bus;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Takes the downloaded events as varargs and returns the Uri of the history row it inserts. A null
 * result means the export stopped early.
 */
public class CsvExportTask extends AsyncTask<EventRecord, Void, Uri> {

    private static final String TAG = CsvExportTask.class.getSimpleName();
    /**
     * Source of the advertised settings, beacon data, names, serial and firmware used by every
     * output. It is read from the background thread.
     */
    private BleDeviceInfo deviceState;
    private Bus bus;
    /**
     * Column count from the CSV header resource. appendEventRow sizes each row with it, so
     * writeCsvHeader must run before any event row is appended.
     */
    private int columnCount;
    private Context context;
    /**
     * Holds the whole CSV text in memory until doInBackground writes it as a single file after all
     * other outputs.
     */
    private StringBuilder csvBuffer;
    /**
     * Per-export folder named by the export's start time. writeFile and writeTemplate resolve
     * every file name against it, so it must be set before either is called.
     */
    private File exportDir;
    private DateFormat csvDateFormat, uploadDateFormat;
    List<TdlRecording> recordings = null;
    TdlUploadData uploadData;
    private SharedPreferences prefs;
    /**
     * Set only by the upload callback on a 2xx response. It is then copied into the history row's
     * data_uploaded column.
     */
    private boolean uploaded;


    /**
     * Runs before doInBackground, so recordings and uploadData are non-null when the data-log
     * branch fills them.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        uploadData = new TdlUploadData();
        recordings = new ArrayList<>();
    }


    public interface ExportListener {
    }

    /**
     * Captures the collaborators and builds both date formats once, so every row in an export
     * shares them.
     */
    public CsvExportTask(Context context, Bus bus, BleDeviceInfo deviceState) {
        this.context = context;
        this.bus = bus;
        this.deviceState = deviceState;
        // CSV timestamps use the app locale and the device's default time zone, because the CSV is
        // read by the user.
        csvDateFormat = new SimpleDateFormat(context.getString(R.string.csv_time_format), AppUtils.getLocale(context));
        // Upload timestamps use the default locale and are forced to UTC, so the server gets
        // zone-independent times.
        uploadDateFormat = new SimpleDateFormat(context.getString(R.string.upload_time_format));
        uploadDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Builds every output in a fixed order: config JSON, summary, CSV header, per-event CSV rows
     * and JSON, optional data log, email JSON, then files on disk. After that it may queue an
     * upload, and finally it inserts the history row. Any early return of null skips the history
     * insert.
     */
    @Override
    protected Uri doInBackground(EventRecord... events) {

        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        LogUtils.logDebug(TAG, "Start exporting... " + calendar.toString());


        // This millisecond timestamp is both the folder name and the history row's folder_name
        // key. The upload callback also uses it to find the row to mark as uploaded.
        final String folderName = String.valueOf(System.currentTimeMillis());

        prefs = context.getSharedPreferences("TDL", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // A null array yields a null result, so onPostExecute reports failure. prefs is already
        // assigned at this point.
        if (events == null) {
            return null;
        }

        Moshi moshi = new Moshi.Builder().build();


        csvBuffer = new StringBuilder();
        JSONObject configJson = new JSONObject();
        DeviceSettings ad = deviceState.getAdvertisement();
        try {
            // Interval and start delay have no "not set" form, so a null isSet leaves the isSet
            // key out of their JSON.
            configJson.put("measurementTimeInterval", buildRangeJson(1, 60, ad.getTotalMinutesValue(), null));
            configJson.put("eventsStartDelay", buildRangeJson(1, 60, ad.getOffset(), null));
            // A 255 bound is replaced by the range edge, so the page shows a full range. For
            // example, low 255 and high 255 give lower -25, upper 80 and isSet 0. The temperature
            // isSet flag looks only at the high bound.
            configJson.put("temperature", buildBoundsJson(-25, 80,
                    ad.getLowTemperature() == 255.0f ? -25.0f : ad.getLowTemperature(),
                    ad.getHighTemperature() == 255.0f ? 80.0f : ad.getHighTemperature(),
                    ad.getHighTemperature() != 255.0f));
            // Humidity follows the same pattern on 0..100. Its isSet flag depends only on the max
            // value.
            configJson.put("humidity", buildBoundsJson(0, 100,
                    ad.getMinValue() == 255 ? 0.0f : ad.getMinValue(),
                    ad.getMaxValue() == 255 ? 100.0f : ad.getMaxValue(),
                    ad.getMaxValue() != 255));
            // An unset shock or tilt limit shows as the range maximum, 14 or 180, with isSet 0.
            configJson.put("shock", buildRangeJson(0, 14, ad.getScale() == 255 ? 14 : ad.getScale(), ad.getScale() != 255));
            configJson.put("tilt", buildRangeJson(0, 180, ad.getLevel() == 255 ? 180 : ad.getLevel(), ad.getLevel() != 255));
        } catch (JSONException e) {
            LogUtils.logError(TAG, "Error while creating config json", e);
        }



        SensorConfig sc = deviceState.getBeaconData();
        // The summary is built from the beacon data, the settings and the event count. Its
        // serialized form feeds summary.js, and its mMeasurements list is read again for the email
        // JSON.
        JsonAdapter summaryWriter = moshi.adapter(Summary.class);
        Summary summary = new Summary(sc, ad, events.length);
        String summaryJson = summaryWriter.toJson(summary);


        // The export folder is placed under the app-specific external files directory as
        // log_files/<folderName>.
        exportDir = new File(context.getExternalFilesDir(null) + "/log_files/" + folderName);

        // A failure to create the folder or write the header is only logged. The export goes on
        // without stopping.
        try {
            FileUtils.createDirectory(exportDir);
            writeCsvHeader();
        } catch (IOException e) {
            LogUtils.logDebug(TAG, "Error while writing cvs header", e);
        }

        JSONArray jsonArray = new JSONArray();

        calendar.setTime(new Date());
        LogUtils.logDebug(TAG, "Start iterating data... " + calendar.toString());
        // Each event adds one CSV row and one JSON object. Types other than shock, regular and
        // tilt get only time and eventType in the JSON.
        for (EventRecord event : events) {
            JSONObject json = new JSONObject();
            try {
                // The CSV row is appended first. If a JSONException occurs later, the CSV still
                // has the row but jsonArray does not. If an IOException occurs, the event is
                // missing from both.
                appendEventRow(event);
                json.put("time", event.timestamp.getTime());
                json.put("eventType", event.type.toString());
                switch (event.type) {
                    case ShockEvent:
                        json.put("shock", event.shockEvent.acceleration);
                        break;
                    case RegularMeasurement:
                        json.put("batteryVoltage", event.measurement.batteryVoltage);
                        json.put("pressure", event.measurement.pressure);
                        json.put("humidity", event.measurement.humidity);
                        json.put("temperature", event.measurement.temperature);
                        break;
                    case TiltEvent:
                        json.put("tilt", event.tiltEvent.getTiltAngle());
                        break;
                }


                // The object is added only after all its fields are set, so a failed event never
                // leaves a half-filled entry in data.js.
                jsonArray.put(json);
            } catch (JSONException e) {
                LogUtils.logError(TAG, "Error while json generation", e);
            } catch (IOException e) {
                LogUtils.logError(TAG, "Error while file operation", e);
            }

        }
        calendar.setTime(new Date());
        LogUtils.logDebug(TAG, "Finish iterating data... " + calendar.toString());

        boolean isAutoUpload = prefs.getBoolean("auto_upload", false);
        // The data log is built only when the feature flag is on and the build is not a debug
        // build. The auto-upload branch below checks the same two conditions, so data_log.json
        // exists whenever an upload is tried.
        if (FeatureFlags.DATA_LOG_ENABLED) {
            if (!AppUtils.isDebugBuild()) {
                // createdOn is a UTC timestamp with milliseconds. It is shared by the payload's
                // createdOn and the download action's timestamp.
                SimpleDateFormat utcFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                String createdOn = utcFormatter.format(new Date());

                Configurations configurations = new Configurations();
                DeviceSettings settings = deviceState.getAdvertisement();
                TemperatureThreshold temperatureThreshold = new TemperatureThreshold();
                // Unlike the config JSON, these thresholds take the raw advertised values, so a
                // 255 "not set" marker is sent as is. The float values are truncated to int.
                temperatureThreshold.setMax((int) settings.getHighTemperature());
                temperatureThreshold.setMin((int) settings.getLowTemperature());
                configurations.setTemperatureThreshold(temperatureThreshold);
                HumidityThreshold humidityThreshold = new HumidityThreshold();
                humidityThreshold.setMax(settings.getMaxValue());
                humidityThreshold.setMin(settings.getMinValue());
                configurations.setHumidityThreshold(humidityThreshold);
                ShockThreshold shockThreshold = new ShockThreshold();
                shockThreshold.setMax((int) settings.getScale());
                shockThreshold.setMin(0);
                configurations.setShockThreshold(shockThreshold);
                TiltThreshold tiltThreshold = new TiltThreshold();
                tiltThreshold.setMax(settings.getLevel());
                tiltThreshold.setMin(0);
                configurations.setTiltThreshold(tiltThreshold);
                // The frequency is always sent as 100, whatever the device settings are.
                configurations.setFrequency(100);
                Log.d("size of events", events.length + " ");
                // Each record gets the device's hex payload as its unique id and a UTC timestamp,
                // with the raw value scaled by 1000 before formatting. Types outside the three
                // cases get no type or event body.
                for (EventRecord eventRecord : events) {
                    TdlRecording tdlRecording = new TdlRecording();
                    tdlRecording.setTdlUniqueId(deviceState.getHexPayload());
                    tdlRecording.setTimestamp(uploadDateFormat.format(eventRecord.timestamp.getTime() * 1000L));
                    switch (eventRecord.type) {
                        case ShockEvent:
                            tdlRecording.setType("SHOCK");
                            ShockEvent shockEvent = new ShockEvent();
                            shockEvent.setShockEnergy((double) eventRecord.shockEvent.energy);
                            shockEvent.setShockMaxAcceleration((double) eventRecord.shockEvent.acceleration);
                            tdlRecording.setShockEvent(shockEvent);
                            break;
                        case RegularMeasurement:
                            tdlRecording.setType("REGULAR");
                            RegularEvent regularEvent = new RegularEvent();
                            // The battery voltage is rounded to the nearest whole number here,
                            // while humidity and temperature are widened to double unchanged.
                            regularEvent.setBatteryVoltage(Math.round(eventRecord.measurement.batteryVoltage));
                            regularEvent.setHumidity((double) eventRecord.measurement.humidity);
                            regularEvent.setTemperature((double) eventRecord.measurement.temperature);

                            tdlRecording.setRegularEvent(regularEvent);
                            break;
                        case TiltEvent:
                            tdlRecording.setType("TILT");
                            TiltEvent tiltEvent = new TiltEvent();
                            tiltEvent.setTiltXBefore(eventRecord.tiltEvent.getBefore().first);
                            tiltEvent.setTiltYBefore(eventRecord.tiltEvent.getBefore().second);
                            tiltEvent.setTiltZBefore(eventRecord.tiltEvent.getBefore().third);
                            tiltEvent.setTiltXAfter((double) eventRecord.tiltEvent.getAfter().first);
                            tiltEvent.setTiltYAfter((double) eventRecord.tiltEvent.getAfter().second);
                            tiltEvent.setTiltZAfter((double) eventRecord.tiltEvent.getAfter().third);
                            tiltEvent.setTiltAngle((double) eventRecord.tiltEvent.getTiltAngle());
                            tiltEvent.setQualityOfEstimation(eventRecord.tiltEvent.getQuality());
                            tdlRecording.setTiltEvent(tiltEvent);
                            break;
                    }
                    recordings.add(tdlRecording);
                }
                UploadHeader uploadHeader = new UploadHeader();
                uploadHeader.setTdlFirmwareVersion(deviceState.getFirmwareVersion());
                uploadHeader.setAppVersion("1.5.4");
                uploadHeader.setUploadDeviceOs("Android");
                uploadHeader.setUploadDeviceOsVersion(String.valueOf(Build.VERSION.SDK_INT));
                uploadData.setUploadHeader(uploadHeader);
                UploadPayload uploadPayload = new UploadPayload();
                uploadPayload.setTdlRecordings(recordings);
                uploadPayload.setConfigurations(configurations);
                List<TdlAction> actionList = createActions(createdOn);
                uploadPayload.setTdlActions(actionList);
                uploadPayload.setTdlUniqueId(deviceState.getHexPayload());
                uploadPayload.setTdlName(deviceState.getName());
                uploadPayload.setCreatedBy(prefs.getString("userName", "TDL_USER1"));
                uploadPayload.setCreatedOn(createdOn);

                uploadData.setUploadPayload(uploadPayload);
                GsonBuilder gsonBuilder = new GsonBuilder();
                // Only fields marked with Gson's Expose annotation are serialized, so unannotated
                // fields in the upload classes are left out of data_log.json.
                gsonBuilder.excludeFieldsWithoutExposeAnnotation();
                String output = gsonBuilder.create().toJson(uploadData);
                Log.d("Export", "jssson : " + output);

                // If the data log cannot be written, the whole export returns null. No other files
                // are written and no history row is inserted.
                try {
                    writeFile("data_log.json", output);

                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

            }
        }


        Email mEmail = new Email();
        // The email JSON's address field takes the device model, as the code assigns it.
        mEmail.mEmailAddy = deviceState.getModel();
        mEmail.mDeviceName = deviceState.getDisplayName();
        // The since and to dates are scaled by 1000, like the event timestamps.
        mEmail.mSinceDate = sc.getSinceDate() * 1000L;
        mEmail.mToDate = sc.getToDate() * 1000L;

        mEmail.mTemperatureLow = ad.getLowTemperature();
        mEmail.mTemperatureHigh = ad.getHighTemperature();
        mEmail.mTemperatureIsSet = ad.getHighTemperature() != 255f;

        mEmail.mHumidityLow = ad.getMinValue();
        mEmail.mHumidityHigh = ad.getMaxValue();
        mEmail.mHumidityIsSet = ad.getMaxValue() != 255;

        mEmail.mTilt = ad.getLevel();
        mEmail.mTiltIsSet = ad.getLevel() != 255;

        mEmail.mShock = ad.getScale();
        mEmail.mShockIsSet = ad.getScale() != 255f;

        mEmail.mSerialNumber = deviceState.getSerial();

        // The casts rely on the order of the summary measurements: 0 temperature and 1 humidity as
        // MinMax, 2 tilt and 3 shock as OnlyMax. Another order would throw ClassCastException.
        Summary.MinMax temperature = (Summary.MinMax) summary.mMeasurements.get(0);
        mEmail.mTemperatureMin = temperature.mMin;
        mEmail.mTemperatureMax = temperature.mMax;
        Summary.MinMaxViolation tempVio = temperature.mViolation;
        // A measurement counts as violated when either its min or its max bound was breached.
        mEmail.mTemperatureViolation = tempVio.mMin || tempVio.mMax;

        Summary.MinMax humidity = (Summary.MinMax) summary.mMeasurements.get(1);
        mEmail.mHumidityMin = humidity.mMin;
        mEmail.mHumidityMax = humidity.mMax;
        Summary.MinMaxViolation humidVio = humidity.mViolation;
        mEmail.mHumidityViolation = humidVio.mMin || humidVio.mMax;

        Summary.OnlyMax tilt = (Summary.OnlyMax) summary.mMeasurements.get(2);
        mEmail.mTiltMax = (int) tilt.mMax;
        mEmail.mTiltViolation = tilt.mViolation.mMax;

        Summary.OnlyMax shock = (Summary.OnlyMax) summary.mMeasurements.get(3);
        mEmail.mShockMax = shock.mMax;
        mEmail.mShockViolation = shock.mViolation.mMax;

        JsonAdapter emailAdapter = moshi.adapter(Email.class);
        String emailJson = emailAdapter.toJson(mEmail);

        try {
            writeConfigJs(configJson.toString());
            writeSummaryJs(summaryJson);
            writeDataJs(jsonArray.toString());
            writeFile("email.json", emailJson);
            // The CSV is named after the display name, with runs of / : " * ? < > | collapsed to
            // one underscore. For example, "A//B:C" becomes "A_B_C.csv".
            writeFile(mEmail.mDeviceName.replaceAll("[\\/:\"*?<>|]+", "_") + ".csv", csvBuffer.toString());

        } catch (IOException e) {
            // Any write failure aborts the export with null, so no history row points at an
            // incomplete folder.
            LogUtils.logError(TAG, "Error while file operation", e);
            return null;
        }
        // Code 7 is posted only after all report files are written, and before any upload starts.
        bus.post(new DownloadEvent(7));
        if (isAutoUpload) {
            String jsonFileName = "data_log.json";
            if (FeatureFlags.DATA_LOG_ENABLED) {
                if (isAutoUpload && !AppUtils.isDebugBuild()) {
                    Log.d("yesss", "uploading");
                    bus.post(new DownloadEvent(4));
                    Log.d("AutoUpload", "mRoot :: " + exportDir);
                    String jsonPath = exportDir + "/" + jsonFileName;
                    String gzipPath = exportDir + "/" + jsonFileName + ".gz";
                    // The JSON log is gzipped beside the original in the same export folder, and
                    // the .gz file is what gets uploaded.
                    FileUtils.gzipFile(jsonPath, gzipPath);
                    File file = new File(gzipPath);
                    long fileSize = file.length();
                    // An empty or missing gzip file (length 0) posts code 6 with an error message
                    // and returns null, so no history row is inserted.
                    if (fileSize <= 0) {
                        bus.post(new DownloadEvent(6, context.getString(R.string.file_empty_error_message)));
                        return null;
                    }
                    Log.d("Upload", "fileSize BYtes: " + fileSize);
                    // Integer division rounds down to whole MiB. So 6,000,000 bytes gives 5 and is
                    // accepted, while 6,291,456 bytes gives 6 and is rejected by the check below.
                    long fileSizeInMb = fileSize / 1024 / 1024;
                    Log.d("Upload", "fileSizeInMb : " + fileSizeInMb);
                    if (fileSizeInMb > 5) {
                        bus.post(new DownloadEvent(6, context.getString(R.string.file_size_error_message)));
                        return null;
                    }

                    // The gzip file is sent as a multipart form part named "file" with media type
                    // application/gzip.
                    RequestBody requestBody = RequestBody.create(MediaType.parse("application/gzip"), file);

                    MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
                    Call<ResponseBody> call = ApiClient.getService(context, prefs).upload(part);
                    // The call is queued asynchronously, and its callbacks run after this method
                    // may already have returned. Success is therefore recorded by updating the
                    // history row found by folder name.
                    ApiClient.enqueue(context, call, new Callback<ResponseBody>() {
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            if (t instanceof IOException) {
                                // network issue
                                Log.d("error", "NETWORK ISSUE:" + t.getMessage());
                            } else {
                                Log.d("error", "auth ISSUE:" + t.getMessage());
                                // auth issue
                            }
                            bus.post(new DownloadEvent(6, t));
                        }

                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            Log.d("status", "resp :" + response.code() + " " + response.errorBody());
                            // Any 2xx status counts as success. The matching history row is then
                            // marked data_uploaded and code 5 is posted.
                            if (response.code() >= 200 && response.code() <= 299) {
                                uploaded = true;

                                ContentResolver contentResolver = context.getContentResolver();

                                ContentValues uploadedValues = new ContentValues();

                                uploadedValues.put("data_uploaded", true);

                                // The selection matches the row by the numeric folder name
                                // inserted at the end of doInBackground.
                                contentResolver.update(HistoryContract.CONTENT_URI.buildUpon().appendPath("data").
                                                build(),
                                        uploadedValues, "folder_name=" + folderName, null);

                                bus.post(new DownloadEvent(5));
                            } else if (response.code() == 401 || response.code() == 403) {
                                // A 401 or 403 status is reported as an expired session.
                                bus.post(new DownloadEvent(6, context.getString(R.string.session_expired)));
                            } else {
                                // Only a 500 with an error body gets a parsed message, which falls
                                // back to the generic upload-failed string when empty. Every other
                                // status posts code 6 with no message.
                                if (response.code() == 500 && response.errorBody() != null) {
                                    String message = AppUtils.parseErrorBody(response);
                                    message = TextUtils.isEmpty(message) ? context.getString(R.string.upload_failed) : message;
                                    bus.post(new DownloadEvent(6, message));
                                } else
                                    bus.post(new DownloadEvent(6));
                            }
                        }
                    });
                }
            }
        }
        Log.d("error33", "data upload" + uploaded);
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // The display name is cleaned with the same character rule as the CSV file name.
        values.put("display_name", deviceState.getName().replaceAll("[\\/:\"*?<>|]+", "_"));
        values.put("folder_name", folderName);
        values.put("timestamp_create", System.currentTimeMillis());
        // The row is flagged as a violation if temperature or humidity crossed the advertised
        // bounds, or if any tilt or shock was recorded.
        boolean temperatureViolated = deviceState.getBeaconData().isTemperatureViolated(deviceState.getAdvertisement());
        boolean humidityViolated = deviceState.getBeaconData().isHumidityViolated(deviceState.getAdvertisement());
        boolean hasTilt = deviceState.getBeaconData().hasTilt();
        boolean hasShock = deviceState.getBeaconData().hasShock();
        boolean hasViolation = temperatureViolated || humidityViolated || hasTilt || hasShock;

        values.put("has_violation", hasViolation);
        // A new export row starts as new and not deleted.
        values.put("new_yn", true);
        values.put("delete_yn", false);


        calendar.setTime(new Date());
        LogUtils.logDebug(TAG, "Finish export data... " + calendar.toString());

        Log.d(TAG, "data_upload : " + uploaded);

        // The history row is inserted last. Its Uri becomes the task result that onPostExecute
        // posts.
        values.put("data_uploaded", uploaded);
        return contentResolver.insert(HistoryContract.CONTENT_URI.buildUpon().appendPath("data").build(), values);
    }

    /**
     * Returns a one-element list holding a data-download action. The action carries the shared
     * LocationInfo instance and the same createdOn time as the payload.
     */
    private List<TdlAction> createActions(String createdOn) {
        List<TdlAction> tdlActions = new ArrayList<>();
        TdlAction action = new TdlAction();
        action.setLatLong(LocationInfo.getInstance());
        action.setActionType(TdlAction.TDLActionType.TDL_DATA_DOWNLOAD);
        action.setTimestamp(createdOn);
        action.setRemark("User download");
        tdlActions.add(action);
        return tdlActions;
    }

    /**
     * Writes the range limits and the current value. isSet becomes 1 or 0, and the key is left out
     * entirely when isSet is null.
     */
    private JSONObject buildRangeJson(float min, float max, float val, Boolean isSet) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("minimumValue", min);
        result.put("maximumValue", max);
        result.put("currentValue", val);
        if (isSet != null) {
            result.put("isSet", isSet ? 1 : 0);
        }
        return result;
    }

    /**
     * Same as buildRangeJson, but with a lower and an upper current value, for the two-bound
     * temperature and humidity settings.
     */
    private JSONObject buildBoundsJson(float min, float max, float lower, float upper, Boolean isSet) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("minimumValue", min);
        result.put("maximumValue", max);
        result.put("lowerValue", lower);
        result.put("upperValue", upper);
        if (isSet != null) {
            result.put("isSet", isSet ? 1 : 0);
        }
        return result;
    }

    /**
     * Fills the %CONFIG% placeholder of the config template and writes config.js.
     */
    private void writeConfigJs(String json) throws IOException {
        writeTemplate("config", "%CONFIG%", json);
    }

    private void writeSummaryJs(String json) throws IOException {
        writeTemplate("summary", "%SUMMARY%", json);
    }

    private void writeDataJs(String json) throws IOException {
        writeTemplate("data", "%DATA%", json);
    }

    /**
     * Writes data as fname inside exportDir, replacing any file of that name.
     */
    private void writeFile(String fname, String data) throws IOException {
        File out = new File(exportDir, fname);
        FileUtils.writeText(out, data);
        prepareConfigTemplate();
    }

    /**
     * Reads assets/templates/<fname>.js.template, swaps the placeholder for the JSON and writes
     * <fname>.js. If the template can't be read, nothing is written and no error is raised.
     */
    private void writeTemplate(String fname, String placeholder, String data)
            throws IOException {
        String template = FileUtils.readAssetText(context, "templates/" + fname + ".js.template");
        if (template != null) {
            data = template.replace(placeholder, data);
            File out = new File(exportDir, fname + ".js");
            FileUtils.writeText(out, data);
        }
    }

    private void prepareConfigTemplate() {
        File out = new File(exportDir, "config.js");
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter configurationsWriter = moshi.adapter(Configurations.class);
    }

    /**
     * Runs on the main thread with doInBackground's result. A null Uri posts code 3, and a row Uri
     * posts code 2 with that Uri.
     */
    @Override
    protected void onPostExecute(Uri result) {
        if (result == null) {
            bus.post(new DownloadEvent(3, null));
        } else {
            bus.post(new DownloadEvent(2, result));
        }
        super.onPostExecute(result);
    }

    /**
     * Appends the header row from the string-array resource and fixes columnCount to its length
     * for every later event row.
     */
    private void writeCsvHeader() throws IOException {
        String[] csvHeader = context.getResources().getStringArray(R.array.csv_headers);
        columnCount = csvHeader.length;

        appendCsvRow(csvHeader);
    }

    /**
     * Joins the cells with commas, turning null or empty cells into empty fields. The leading
     * comma is cut off, so data needs at least one element. For example, {"a", null, "c"} gives
     * "a,,c\n".
     */
    private void appendCsvRow(String[] data) throws IOException {
        String row = "";
        for (String s : data) {
            row += "," + (TextUtils.isEmpty(s) ? "" : s);
        }
        row = row.substring(1) + "\n";
        csvBuffer.append(row);
    }

    /**
     * Fills only the columns that apply to the event's type and leaves the rest null, which
     * appendCsvRow writes as empty fields. Indices reach 12, so the header must have at least 13
     * columns.
     */
    private void appendEventRow(EventRecord event) throws IOException {
        String[] row = new String[columnCount];
        // The stored timestamp is scaled by 1000 before formatting, as in the upload records.
        row[0] = csvDateFormat.format(event.timestamp.getTime() * 1000L);
        row[1] = event.type.toString();
        switch (event.type) {
            case ShockEvent:
                row[4] = String.format(AppUtils.getLocale(context), "%.1f", event.shockEvent.acceleration);
                row[5] = String.format(AppUtils.getLocale(context), "%d", event.shockEvent.energy);
                // A shock counts as a violation only when a limit is set (not 255) and the energy
                // is above it. For example, a limit of 8 with energy 9 gives true, and energy 8
                // gives false.
                row[7] = (deviceState.getAdvertisement().getScale() != 255f && event.shockEvent.energy > deviceState.getAdvertisement().getScale()) ? context
                        .getString(R.string.csv_violation_true) : context.getString(R.string.csv_violation_false);
                break;
            case TiltEvent:
                row[6] = String.format(AppUtils.getLocale(context), "%d", event.tiltEvent.getTiltAngle());
                // A tilt counts as a violation only when a limit is set and the angle is strictly
                // above it. For example, a limit of 45 with an angle of 46 gives true.
                row[7] = (deviceState.getAdvertisement().getLevel() != 255 && event.tiltEvent.getTiltAngle() > deviceState.getAdvertisement()
                                .getLevel()) ? context.getString(R.string.csv_violation_true) :
                        context.getString(R.string.csv_violation_false);
                break;
            case RegularMeasurement:
                row[2] = String.format(AppUtils.getLocale(context), "%d", event.measurement.humidity);
                row[3] = String.format(AppUtils.getLocale(context), "%.1f", event.measurement.temperature);
                // Each bound is checked only when it is set (not 255). Any breach marks the row as a
                // violation.
                row[7] = (deviceState.getAdvertisement().getLowTemperature() != 255f && event.measurement.temperature < deviceState.getAdvertisement()
                        .getLowTemperature()) || (deviceState.getAdvertisement().getHighTemperature() != 255f && event.measurement.temperature > deviceState
                        .getAdvertisement().getHighTemperature()) || (deviceState
                        .getAdvertisement().getMinValue() != 255 && event.measurement.humidity < deviceState
                        .getAdvertisement().getMinValue()) || (deviceState.getAdvertisement().getMaxValue() != 255 && event.measurement.humidity > deviceState
                        .getAdvertisement().getMaxValue()) ? context.getString(R.string.csv_violation_true) :
                        context.getString(R.string.csv_violation_false);
                break;
            case StatusEvent:
                row[7] = "-";
                // Status rows put the build number in column 8, and major, minor and patch in
                // columns 10 to 12.
                row[8] = String.format(AppUtils.getLocale(context), "%d",
                        event.statusEvent.build);
                FirmwareVersion fw =
                        event.statusEvent;
                // When major is 0xFF, columns 7 and 8 show "-" and column 9 shows the firmware
                // version string. Otherwise column 9 shows the name looked up for the build code.
                if (fw.major == 0xFF) {
                    row[7] = "-";
                    row[8] = "-";
                    row[9] = context.getString(R.string.device_firmware, fw.versionString);
                } else
                    row[9] = statusEventName(fw.build);
                row[10] = String.format(AppUtils.getLocale(context), "%d", event.statusEvent.major);
                row[11] = String.format(AppUtils.getLocale(context), "%d", event.statusEvent.minor);
                row[12] = String.format(AppUtils.getLocale(context), "%d", event.statusEvent.patch);
                if (event.statusEvent.major != 156) {
                }
                break;
            default:
                // Any other event type writes only time, type and "n/a" in the violation column.
                row[7] = "n/a";
        }

        appendCsvRow(row);
    }

    /**
     * Looks up a string resource named status_event_code_<code>. For example, code 3 looks for
     * status_event_code_3.
     */
    private String statusEventName(int eventCode) {
        int resid = this.context.getResources().getIdentifier("status_event_code_" + eventCode,
                "string", this.context.getPackageName());
        // getIdentifier returns 0 when no such resource exists. The generic unknown text,
        // formatted with the code, is used then.
        if (resid != 0)
            return context.getString(resid);
        else
            return context.getString(R.string.status_event_code_unknown, eventCode);
    }
}
