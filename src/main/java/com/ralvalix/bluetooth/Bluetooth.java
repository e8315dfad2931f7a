/*
 * Bridges Bluetooth Low Energy work to JavaScript pages running in an IWebview. Each public method
 * takes a JSONArray whose element 0 is a callback id, and answers through JSUtil.execCallback with
 * a JSON object holding at least state and message. openBluetooth must run first, because it fills
 * the adapter field that most other methods check before acting. Discovery fills shared device
 * caches that getBluetoothDevices and createBLEConnection read. Connection, service and
 * characteristic calls all act on the single GATT connection held by the ViseBluetooth singleton.
 * Listener ids registered by the three on... methods sit in maps and are answered on every event
 * with the keep flag set.
 */
package com.ralvalix.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.vise.baseble.ViseBluetooth;
import com.vise.baseble.callback.IConnectCallback;
import com.vise.baseble.callback.data.ICharacteristicCallback;
import com.vise.baseble.callback.scan.PeriodScanCallback;
import com.vise.baseble.exception.BleException;
import com.vise.baseble.model.BluetoothLeDevice;
import com.vise.baseble.model.BluetoothLeDeviceStore;
import com.vise.baseble.model.adrecord.AdRecord;
import com.vise.baseble.utils.AdRecordUtil;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All fields belong to this one instance and are shared by every call from the pages, so state
 * from one call, such as scan results or registered listeners, stays visible to the next.
 */
public class Bluetooth extends StandardFeature {

    /**
     * Set by openBluetooth and set back to null by closeBluetooth. Every other method reaches the
     * library through ViseBluetooth.getInstance() directly, so only closeBluetooth reads this
     * field.
     */
    ViseBluetooth viseBluetooth;
    /**
     * Stays null until openBluetooth runs, and closeBluetooth does not reset it. Guarded methods
     * pass it to the private getBluetoothState overload, so null and a switched-off adapter both
     * send the 10000 answer.
     */
    BluetoothAdapter _bluetoothAdapter;
    /**
     * Holds the callback of the most recent discovery and stays null until the first one. The
     * state queries read its isScanning for the discovering flag, and
     * stopBluetoothDevicesDiscovery stops the scan through it.
     */
    PeriodScanCallback periodScanCallback;
    /**
     * createBLEConnection looks devices up in this store's device map by the deviceId string. The
     * store is only added to and never cleared, so devices from earlier scans can still be
     * connected to.
     */
    BluetoothLeDeviceStore _bluetoothLeDeviceStore=new BluetoothLeDeviceStore();
    /**
     * No method ever clears this map or the full list below it, so they keep every address seen
     * since the instance was created, across closeBluetooth and new discoveries.
     */
    Map<String,Object> _bluetoothLeDeviceStoreMap=new HashMap<String,Object>();
    List<Map<String,Object>> _bluetoothLeDeviceList=new ArrayList<Map<String,Object>>();
    /**
     * Emptied after each delivery to the device-found listeners, which leaves it holding only
     * devices that have not yet been sent.
     */
    List<Map<String,Object>> _bluetoothLeDeviceListTMP=new ArrayList<Map<String,Object>>();
    /**
     * Maps each registered callback id to the webview that registered it. Entries are never
     * removed, and registering the same id again only replaces its webview.
     */
    Map<String,IWebview> _onDeviceFoundIds=new HashMap<String,IWebview>();
    /**
     * Receives failure and disconnect events from every createBLEConnection. It is filled by
     * onBLEConnectionStateChange without any adapter or connection check.
     */
    Map<String,IWebview> _onBLEConnectionStateChangeIds=new HashMap<String,IWebview>();
    /**
     * Receives both the results of readBLECharacteristicValue and the notified values enabled by
     * notifyBLECharacteristicValueChange.
     */
    Map<String,IWebview> _onBLECharacteristicValueChangeIds=new HashMap<String,IWebview>();


    /**
     * Tests four property bits by masking, and always returns the same four keys. Example:
     * properties = PROPERTY_READ | PROPERTY_NOTIFY gives read true, write false, notify true and
     * indicate false. Other bits, such as write-without-response, are not reported here even
     * though writeBLECharacteristicValue accepts them.
     */
    private Map<String,Object> getProperties(int properties){
        Map<String,Object> _properties=new HashMap<String,Object>();
        if((properties & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ)
            _properties.put("read", true);
        else
            _properties.put("read", false);

        if((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE)
            _properties.put("write", true);
        else
            _properties.put("write", false);

        if((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
            _properties.put("notify", true);
        else
            _properties.put("notify", false);

        if((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE)
            _properties.put("indicate", true);
        else
            _properties.put("indicate", false);

        return _properties;
    }

    /**
     * Used when the singleton holds no GATT connection. It answers once with the keep flag off,
     * carrying state 10001.
     */
    private void notConnectionCallback(IWebview pWebview,String callBackID){
        Map<String,Object>  _statusInfo = new HashMap<String, Object>();
        _statusInfo.put("state", 10001);
        _statusInfo.put("message", "not Connectiont");
        callbackError(pWebview,callBackID,_statusInfo,false );
    }
    /**
     * Used when a GATT connection exists but its device address does not equal the deviceId passed
     * in. It answers with state 10002.
     */
    private void notDeviceCallback(IWebview pWebview,String callBackID){
        Map<String,Object>  _statusInfo = new HashMap<String, Object>();
        _statusInfo.put("state", 10002);
        _statusInfo.put("message", "not defined deviceId");
        callbackError(pWebview,callBackID,_statusInfo,false );
    }
    /**
     * Used whenever the adapter is missing or not on. The answer carries state 10000 and the
     * message "success" but goes out on the ERROR status, so pages must tell it apart by status or
     * state rather than by message.
     */
    private void notInitCallback(IWebview pWebview,String callBackID){
        Map<String,Object>  _statusInfo = new HashMap<String, Object>();
        _statusInfo.put("state", 10000);
        _statusInfo.put("message", "success");
        callbackError(pWebview,callBackID,_statusInfo,false );
    }

    /**
     * Wraps the map in a JSONObject and sends it with ERROR status. With pkeep true the id can be
     * answered again later.
     */
    private void callbackError(IWebview pWebview,String callBackID,Map<String,Object> statusInfo,boolean pkeep)
    {
        JSUtil.execCallback(pWebview, callBackID, new JSONObject(statusInfo), JSUtil.ERROR, pkeep);
    }

    /**
     * Same as callbackError except that it sends OK status. The listener paths pass pkeep true so
     * that one id receives every event.
     */
    private void callback(IWebview pWebview,String callBackID,Map<String,Object> statusInfo,boolean pkeep)
    {
        JSUtil.execCallback(pWebview, callBackID, new JSONObject(statusInfo), JSUtil.OK, pkeep);
    }

    /**
     * The caller receives the raw error string with ERROR status.
     */
    private void callback(IWebview pWebview,String callBackID,String error,boolean pkeep)
    {
        JSUtil.execCallback(pWebview, callBackID, error, JSUtil.ERROR, pkeep);
    }

    /**
     * Any adapter state other than STATE_ON counts as unavailable, including STATE_TURNING_ON. The
     * enable() request in openBluetooth is asynchronous, so calls made right after it may still
     * see false.
     */
    private boolean getBluetoothState(BluetoothAdapter bluetoothAdapter){
        if(bluetoothAdapter==null //设备没有蓝牙模块
                ||bluetoothAdapter.getState()!=BluetoothAdapter.STATE_ON //蓝牙模块关闭
                ){
           return false;
        }else{
           return true;
        }
    }
    /**
     * Initialises the singleton with the application context, caches the adapter and the
     * singleton, then asks the adapter to enable itself. It answers success without waiting for
     * the adapter to reach STATE_ON and without checking that an adapter exists.
     */
    public void openBluetooth(final IWebview pWebview,JSONArray array)
    {
        String _callBackID = array.optString(0);

        try {
            // init runs before getBluetoothAdapter so that the adapter read on the next line comes
            // from the initialised singleton.
            ViseBluetooth.getInstance().init(mApplicationContext);
            _bluetoothAdapter =ViseBluetooth.getInstance().getBluetoothAdapter();
            viseBluetooth= ViseBluetooth.getInstance();
            // A device with no Bluetooth hardware gives a null adapter. enable() is then skipped,
            // but the call still answers success, and later guarded calls send the 10000 answer.
            if(_bluetoothAdapter!=null)
                _bluetoothAdapter.enable();

            Map<String, Object> returnValue = new HashMap<String, Object>();
            returnValue.put("state", 0);
            returnValue.put("message", "success");
            callback(pWebview,_callBackID,returnValue,false );

        } catch (Exception e) {
            e.printStackTrace();
            callback(pWebview,_callBackID,e.toString(),false );
        }

    }

    /**
     * A public overload of the private boolean getBluetoothState, told apart by its parameter
     * types. It reports availability and whether the last discovery is still scanning.
     */
    public void getBluetoothState(final IWebview pWebview,JSONArray array)
    {
        String _callBackID = array.optString(0);

        try {

            // Only a null field sends the 10000 answer here. A switched-off adapter still gets a
            // success reply, with available false.
            if (_bluetoothAdapter == null) {
                notInitCallback(pWebview,_callBackID);
                return;
            }
            Map<String, Object> returnValue1 = new HashMap<String, Object>();
            returnValue1.put("state", 0);
            returnValue1.put("message", "success");
            returnValue1.put("available", getBluetoothState(_bluetoothAdapter));
            // Before any discovery has started there is no callback to ask, so discovering is
            // reported as false.
            if(periodScanCallback==null){
                returnValue1.put("discovering", false);
            }else{
                returnValue1.put("discovering", periodScanCallback.isScanning());
            }
            callback(pWebview,_callBackID,returnValue1,false );
        } catch (Exception e) {
            e.printStackTrace();
            callback(pWebview,_callBackID,e.toString(),false );
        }
    }
    /**
     * Clears the singleton and drops the cached reference. The adapter field, the device caches
     * and the listener maps are kept, so guarded methods still pass their adapter check
     * afterwards. Calling this a second time without openBluetooth in between throws on the null
     * field, and the catch answers with the exception text.
     */
    public void closeBluetooth(final IWebview pWebview,JSONArray array)
    {
        String _callBackID = array.optString(0);

        try {
            viseBluetooth.clear();
            viseBluetooth=null;
            Map<String, Object> returnValue = new HashMap<String, Object>();
            returnValue.put("state", 0);
            returnValue.put("message", "success");
            callback(pWebview,_callBackID,returnValue,false );

        } catch (Exception e) {
            e.printStackTrace();
            callback(pWebview,_callBackID,e.toString(),false );
        }
    }

    /**
     * Each call registers a new receiver on the activity. The next adapter state change answers
     * this callback id once with the current availability and scan state, and the receiver is then
     * unregistered.
     */
    public void getBluetoothStateChange(final IWebview pWebview,JSONArray array)
    {
        final String _callBackID = array.optString(0);
        // The adapter must already be on, so a state-change listener cannot be registered while
        // Bluetooth is off.
        if(!getBluetoothState(_bluetoothAdapter)){
            notInitCallback(pWebview,_callBackID);
        }else{

            try {
                IntentFilter _bluetoothFilter = new IntentFilter();
                _bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                // Built anew on each call, so every pending call has its own receiver and each one
                // answers only its own callback id.
                BroadcastReceiver _bluetoothReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        // The filter holds only ACTION_STATE_CHANGED, so this test passes for each
                        // broadcast the receiver gets.
                        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                            Log.v("ContentValues", "### Bluetooth State has changed ##");
                            Map<String, Object> returnValue2 = new HashMap<String, Object>();
                            returnValue2.put("state", 0);
                            returnValue2.put("message", "success");
                            // availability is read from the adapter at delivery time. For an
                            // adapter going from on to off this first reports false, since
                            // STATE_TURNING_OFF is not STATE_ON.
                            returnValue2.put("available", getBluetoothState(_bluetoothAdapter));
                            if(periodScanCallback==null){
                                returnValue2.put("discovering", false);
                            }else{
                                returnValue2.put("discovering", periodScanCallback.isScanning());
                            }
                            // pkeep is false here: the callback id is released after this
                            // answer, so the receiver goes too.
                            callback(pWebview,_callBackID,returnValue2,false );
                            context.unregisterReceiver(this);
                        }
                    }
                };
                // Registered on the webview's activity. Any exception here is only logged, and the
                // callback id then gets no answer at all.
                pWebview.getActivity().registerReceiver(_bluetoothReceiver, _bluetoothFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Starts a continuous scan and answers discovering true at once. Arguments are a service
     * filter at index 1, allowDuplicates at index 2 and a delivery interval in seconds at index 3.
     * Matching devices are cached and sent in batches to the ids registered through
     * onBluetoothDeviceFound.
     */
    public void startBluetoothDevicesDiscovery(final IWebview pWebview,JSONArray array)
    {

        final String _callBackID = array.optString(0);
        boolean allowDuplicatesKey ;
        int interval ;
        final JSONArray services ;
        if(!getBluetoothState(_bluetoothAdapter)){
            notInitCallback(pWebview,_callBackID);
        }else {
            try {
                // A missing filter gives null, a missing flag gives false and a missing interval
                // gives 0. The defaults therefore mean: accept every named device, report each
                // address once, and deliver at once.
                services= array.optJSONArray(1);
                allowDuplicatesKey = array.optBoolean(2);
                interval = array.optInt(3);

                // Each call replaces the stored callback, so a later stop acts through the newest
                // scan's callback only.
                periodScanCallback = new PeriodScanCallback() {
                    @Override
                    public void onDeviceFound(BluetoothLeDevice bluetoothLeDevice) {
                        // Devices that advertise no name are dropped before any filtering or
                        // caching.
                        if (bluetoothLeDevice.getName() != null) {
                            boolean isFound = false;
                            List<String> uuids = new ArrayList<String>();
                            // A device passes if any of its advertising records passes, so a
                            // device with no records never passes, even with no filter. Example: a
                            // record whose service-data UUID is 0x180d becomes "180D", which
                            // matches a filter of ["0000180d-0000-1000-8000-00805f9b34fb"] because
                            // the whole filter text is uppercased and searched as one string.
                            for (AdRecord _adRecordStore : bluetoothLeDevice.getAdRecordStore().getRecordsAsCollection()) {
                                if (services == null || services.length() == 0) {
                                    isFound = true;
                                } else {
                                    //根据服务UUID过滤Devices
                                    if (services.toString().toUpperCase().indexOf(Integer.toHexString(AdRecordUtil.getServiceDataUuid(_adRecordStore)).toUpperCase()) != -1) {
                                        isFound = true;
                                    }
                                }
                                // Records whose service-data UUID comes back as -1 are left out of
                                // the reported services list, but they still count toward the
                                // filter match above.
                                if(AdRecordUtil.getServiceDataUuid(_adRecordStore)!=-1)
                                    uuids.add(Integer.toHexString(AdRecordUtil.getServiceDataUuid(_adRecordStore)).toUpperCase());
                            }
                            //判断是否已经在缓存列表里

                            if (isFound && (!_bluetoothLeDeviceStoreMap.containsKey(bluetoothLeDevice.getAddress()) || allowDuplicatesKey)) {

                                Map<String, Object> _bluetoothLeDeviceMap = new HashMap<String, Object>();
                                _bluetoothLeDeviceMap.put("name", bluetoothLeDevice.getName());
                                _bluetoothLeDeviceMap.put("deviceId", bluetoothLeDevice.getAddress());
                                _bluetoothLeDeviceMap.put("RSSI", bluetoothLeDevice.getRssi());
                                // localName comes from the complete-local-name record, while name
                                // comes from the device object, so the two can differ.
                                _bluetoothLeDeviceMap.put("localName", bluetoothLeDevice.getAdRecordStore().getLocalNameComplete());
                                byte[] _advertisDataByte=bluetoothLeDevice.getScanRecord();
                                // Base64.DEFAULT inserts line breaks, so the encoded scan record
                                // can contain newline characters, including one at the end.
                                String _advertisData = Base64.encodeToString(_advertisDataByte, Base64.DEFAULT);
                                _bluetoothLeDeviceMap.put("advertisData", _advertisData);
                                _bluetoothLeDeviceMap.put("services", uuids);

                                // The address-keyed map is the dedupe index, the full list backs
                                // getBluetoothDevices with one entry per address (a repeated
                                // advertisement replaces it), and the TMP list is the batch not
                                // yet delivered. All three receive the same map object.
                                Object _oldDeviceMap = _bluetoothLeDeviceStoreMap.put(bluetoothLeDevice.getAddress(), _bluetoothLeDeviceMap);
                                if (_oldDeviceMap == null)
                                    _bluetoothLeDeviceList.add(_bluetoothLeDeviceMap);
                                else
                                    _bluetoothLeDeviceList.set(_bluetoothLeDeviceList.indexOf(_oldDeviceMap), _bluetoothLeDeviceMap);
                                _bluetoothLeDeviceListTMP.add(_bluetoothLeDeviceMap);
                                //加入缓存列表
                                _bluetoothLeDeviceStore.addDevice(bluetoothLeDevice);
                                // A positive interval posts one delayed flush per accepted device.
                                // The first flush to run sends the whole batch and clears it, and
                                // later flushes find the list empty unless new devices arrived.
                                // Example: with interval 2, devices at 0 s and 0.5 s are both sent
                                // at 2 s, and the flush at 2.5 s does nothing.
                                if (interval > 0) {
                                    // The no-argument Handler binds to the looper of the thread
                                    // that runs onDeviceFound, so the flush runs on that same
                                    // thread.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            //判断缓存数
                                            if (_bluetoothLeDeviceListTMP.size() > 0) {
                                                // With no listener registered, the batch is still
                                                // cleared. Devices found before
                                                // onBluetoothDeviceFound is called can then be seen
                                                // only through getBluetoothDevices.
                                                if (_onDeviceFoundIds.size() > 0) {
                                                    for (Map.Entry<String, IWebview> entry : _onDeviceFoundIds.entrySet()) {

                                                        Map<String, Object> returnValue3 = new HashMap<String, Object>();
                                                        returnValue3.put("state", 0);
                                                        returnValue3.put("message", "success");
                                                        // The same pending-list object goes to every
                                                        // listener, and it is cleared only after the loop
                                                        // has answered them all.
                                                        returnValue3.put("devices", _bluetoothLeDeviceListTMP);
                                                        callback(entry.getValue(), entry.getKey(), returnValue3, true);
                                                    }
                                                }
                                                _bluetoothLeDeviceListTMP.clear();
                                            }
                                        }
                                    }, interval * 1000);
                                } else {
                                    // An interval of 0 or less delivers at once, so each batch
                                    // normally holds just the device that was found.
                                    if (_bluetoothLeDeviceListTMP.size() > 0) {
                                        if (_onDeviceFoundIds.size() > 0) {
                                            for (Map.Entry<String, IWebview> entry : _onDeviceFoundIds.entrySet()) {

                                                Map<String, Object> returnValue3 = new HashMap<String, Object>();
                                                returnValue3.put("state", 0);
                                                returnValue3.put("message", "success");
                                                returnValue3.put("devices", _bluetoothLeDeviceListTMP);
                                                callback(entry.getValue(), entry.getKey(), returnValue3, true);
                                            }
                                        }
                                        _bluetoothLeDeviceListTMP.clear();
                                    }

                                }
                            }
                        }
                    }

                    //成功扫描周期结束回调
                    @Override
                    public void scanTimeout() {

                    }
                };
                ViseBluetooth.getInstance()
                        .setScanTimeout(-1)//连续扫描
                        .startScan(periodScanCallback);

                // This answer follows startScan directly. discovering is reported true without
                // asking the callback whether scanning really began.
                Map<String, Object> returnValue3 = new HashMap<String, Object>();
                returnValue3.put("state", 0);
                returnValue3.put("message", "success");
                returnValue3.put("discovering", true);
                callback(pWebview,_callBackID,returnValue3,false );

            } catch (Exception e) {
                e.printStackTrace();
                callback(pWebview,_callBackID,e.toString(),false );
                return;
            }
        }
    }
    public void stopBluetoothDevicesDiscovery(final IWebview pWebview,JSONArray array)
    {
        final String _callBackID = array.optString(0);
        if(!getBluetoothState(_bluetoothAdapter)) {
            notInitCallback(pWebview, _callBackID);
        }else{
            // Stopping reuses the callback of the last started scan and tells the library to scan
            // with scanning switched off. With no scan ever started there is nothing to stop.
            if(periodScanCallback!=null)
                periodScanCallback.setViseBluetooth(ViseBluetooth.getInstance())
                        .setScan(false)
                        .removeHandlerMsg()
                        .scan();

            // The answer is success whether or not a scan was running.
            Map<String, Object> returnValue4 = new HashMap<String, Object>();
            returnValue4.put("state", 0);
            returnValue4.put("message", "successs");
            callback(pWebview,_callBackID,returnValue4,false );
        }

    }

    /**
     * Returns the cumulative list, one entry per address, including devices from earlier scans.
     * Both branches send success, and the only difference is that an empty cache sends a fresh
     * empty list.
     */
    public void getBluetoothDevices(final IWebview pWebview,JSONArray array)
    {
        String _callBackID = array.optString(0);
        if(!getBluetoothState(_bluetoothAdapter)) {
            notInitCallback(pWebview, _callBackID);
        }else{

            try {
                Map<String, Object> returnValue5 = new HashMap<String, Object>();

                if (_bluetoothLeDeviceList.size() > 0){
                    returnValue5.put("state", 0);
                    returnValue5.put("message", "success");
                    // The live cached list is handed to the callback, not a snapshot of it.
                    returnValue5.put("devices", _bluetoothLeDeviceList);
                }
                else{
                    returnValue5.put("state", 0);
                    returnValue5.put("message", "success");
                    returnValue5.put("devices", new ArrayList<Map<String,Object>>());
                }
                callback(pWebview, _callBackID, returnValue5, false);
            } catch (Exception e) {
                    e.printStackTrace();
                callback(pWebview, _callBackID, e.toString(), false);
                return;
            }
        }
    }

    /**
     * Registers a listener without checking the adapter, and sends no immediate answer. The id is
     * answered only when a discovery flushes a batch, with the keep flag on.
     */
    public void onBluetoothDeviceFound(final IWebview pWebview,JSONArray array)
    {

        String _callBackID = array.optString(0);
        // optString yields an empty string rather than null for a missing element, so a missing id
        // is stored under the empty key.
        if(_callBackID!=null){
            _onDeviceFoundIds.put(_callBackID, pWebview);
        }
    }

    /**
     * Connects through the singleton to a device found by an earlier scan. The caller gets success
     * with the keep flag on, an ERROR answer on failure, or a timeout answer after 15 seconds.
     * Connection-state listeners also hear of failures and disconnects. The boolean read at index
     * 2 is not used in the code below.
     */
    public void createBLEConnection(final IWebview pWebview, JSONArray array)
    {
        final String _callBackID = array.optString(0);
        if(!getBluetoothState(_bluetoothAdapter)){
            notInitCallback(pWebview,_callBackID);
        }else{

            String _deviceId;
            boolean _timeout;
            try {
                _deviceId = array.optString(1);
                _timeout = array.optBoolean(2);

            } catch (Exception e) {
                e.printStackTrace();
                callback(pWebview, _callBackID, e.toString(), false);
                return;
            }

            // The device is looked up by the address given as deviceId. An address never seen by a
            // scan yields null, and that null is handed to connect, which then fails. The failure
            // and the timeout report the given deviceId, the address the device is stored under.
            BluetoothLeDevice _bluetoothLeDevice = _bluetoothLeDeviceStore.getDeviceMap().get(_deviceId);
            ViseBluetooth.getInstance().connect(_bluetoothLeDevice, false, new IConnectCallback() {
                @Override
                public void onConnectSuccess(BluetoothGatt gatt, int status) {
                    Map<String, Object> returnValue6 = new HashMap<String, Object>();
                    returnValue6.put("state", 0);
                    returnValue6.put("message", "success");
                    returnValue6.put("deviceId", _deviceId);
                    // The keep flag is on here and in the failure and timeout answers, so one
                    // callback id can receive more than one answer.
                    callback(pWebview,_callBackID,returnValue6,true );
                }

                @Override
                public void onConnectFailure(BleException exception) {
                    // On failure every state listener is told first, with state -1. The caller
                    // then gets an ERROR answer whose state is 0.
                    if(_onBLEConnectionStateChangeIds.size()>0)
                    {
                        for (Map.Entry<String, IWebview> entry : _onBLEConnectionStateChangeIds.entrySet()) {


                            Map<String, Object> returnValue8 = new HashMap<String, Object>();
                            returnValue8.put("state", -1);
                            returnValue8.put("message", "failure");
                            returnValue8.put("deviceId", _deviceId);
                            returnValue8.put("connected", false);
                            callback(entry.getValue(), entry.getKey(), returnValue8, true);

                        }
                    }
                    Map<String, Object> returnValue6 = new HashMap<String, Object>();
                    returnValue6.put("state", 0);
                    returnValue6.put("message", "failure");
                    returnValue6.put("deviceId", _deviceId);
                    callbackError(pWebview,_callBackID,returnValue6,true );

                }

                // A disconnect is reported only to the state listeners, never to the caller's own
                // id. The address comes from the device found at connect time.
                @Override
                public void onDisconnect() {
                    //监听断开连接
                    if(_onBLEConnectionStateChangeIds.size()>0)
                    {
                        for (Map.Entry<String, IWebview> entry : _onBLEConnectionStateChangeIds.entrySet()) {


                            Map<String, Object> returnValue8 = new HashMap<String, Object>();
                            returnValue8.put("state", -1);
                            returnValue8.put("message", "disconnect");
                            // The address is read from the looked-up device object, not from the
                            // deviceId string.
                            returnValue8.put("deviceId", _bluetoothLeDevice.getAddress());
                            returnValue8.put("connected", false);
                            callback(entry.getValue(), entry.getKey(), returnValue8, true);

                        }
                    }

                }
            });

            // After 15000 ms (15 s) the check asks only whether the singleton holds a GATT with a
            // device. Any connection present by then stops the timeout answer, whichever device it
            // belongs to.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                     if(ViseBluetooth.getInstance().getBluetoothGatt()==null || ViseBluetooth.getInstance().getBluetoothGatt().getDevice()==null){

                         Map<String, Object> returnValue7 = new HashMap<String, Object>();
                         returnValue7.put("state", -1);
                         returnValue7.put("message", "timeout");
                         returnValue7.put("deviceId", _deviceId);
                         returnValue7.put("connected", false);
                         callbackError(pWebview,_callBackID,returnValue7,true );
                    }

                }
            }, 15000);
        }


    }


    /**
     * Reports at most one device, the one behind the singleton's GATT. It is included when no
     * filter is given, or when any of its service UUIDs contains any filter entry as a substring.
     * Example: the filter "180D" matches "0000180D-0000-1000-8000-00805F9B34FB". The reported
     * services list always holds every service, whether or not it matched.
     */
    public void getConnectedBluetoothDevices(final IWebview pWebview,JSONArray array)
    {
        final String _callBackID = array.optString(0);
        final JSONArray services = array.optJSONArray(1);
        if(!getBluetoothState(_bluetoothAdapter)){
            notInitCallback(pWebview,_callBackID);
        }else{

            if(ViseBluetooth.getInstance().getBluetoothGatt()==null)
            {
                notConnectionCallback(pWebview,_callBackID);
            }else{
                List<Map<String,Object>> itemList= new ArrayList<Map<String, Object>>();
                boolean isFound=false;
                try{
                    List<String> uuids = new ArrayList<String>();
                    // If the GATT lists no services yet, the loop never runs and isFound stays
                    // false, so devices comes back empty even with no filter.
                    for(BluetoothGattService bleService:ViseBluetooth.getInstance().getBluetoothGatt().getServices()) {
                        uuids.add(bleService.getUuid().toString().toUpperCase());
                        //如果没传入服务号，即全匹配。
                        if(services==null || services.length()==0)
                        {
                            isFound=true;
                        }else{
                            for(int i=0;i<services.length();i++){
                                //根据服务UUID过滤Devices
                                if(bleService.getUuid().toString().toUpperCase().indexOf(services.get(i).toString().toUpperCase())!=-1 ){
                                    isFound=true;
                                    break;
                                }
                            }
                        }
                    }
                    if (isFound) {
                        Map<String,Object> item=new HashMap<String,Object>();
                        // name and deviceId are read again from the singleton, not from the scan
                        // caches.
                        item.put("name", ViseBluetooth.getInstance().getBluetoothGatt().getDevice().getName());
                        item.put("deviceId", ViseBluetooth.getInstance().getBluetoothGatt().getDevice().getAddress());
                        item.put("services", uuids);
                        itemList.add(item);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    callback(pWebview,_callBackID,e.toString(),false );
                    return;
                }



                Map<String,Object> returnValue9 = new HashMap<String, Object>();
                returnValue9.put("state", 0);
                returnValue9.put("message", "success");

                returnValue9.put("devices", itemList);
                callback(pWebview,_callBackID,returnValue9,false );
            }

        }
    }

    public void closeBLEConnection(final IWebview pWebview,JSONArray array)
    {
        final String _callBackID = array.optString(0);
        final String _deviceId = array.optString(1);
        if(!getBluetoothState(_bluetoothAdapter)){
            notInitCallback(pWebview,_callBackID);
        }else{

            // With no connection the call still answers success and echoes the deviceId.
            if(ViseBluetooth.getInstance().getBluetoothGatt()==null ) {

                Map<String, Object> returnValue10 = new HashMap<String, Object>();
                returnValue10.put("state", 0);
                returnValue10.put("message", "successs");
                returnValue10.put("deviceId", _deviceId);
                callback(pWebview, _callBackID, returnValue10, false);
            }else if(!ViseBluetooth.getInstance().getBluetoothGatt().getDevice().getAddress().equals(_deviceId)){
                notDeviceCallback(pWebview,_callBackID);
            }else{
                String connectdeviceId= ViseBluetooth.getInstance().getBluetoothGatt().getDevice().getAddress();
                if(connectdeviceId.equals(_deviceId))
                {
                    // disconnect() is only requested here. Success is answered at once, without
                    // waiting for the disconnect event that the state listeners receive.
                    ViseBluetooth.getInstance().getBluetoothGatt().disconnect();
                    Map<String, Object> returnValue10 = new HashMap<String, Object>();
                    returnValue10.put("state", 0);
                    returnValue10.put("message", "successs");
                    returnValue10.put("deviceId", _deviceId);
                    callback(pWebview, _callBackID, returnValue10, false);
                }
            }

        }
    }

    /**
     * Lists the connected device's services from the GATT's current service list, with uppercase
     * UUIDs and a flag for whether each is primary. An empty service list gives an empty array.
     */
    public void getBLEDeviceServices(final IWebview pWebview,JSONArray array)
    {
        final String _callBackID = array.optString(0);
        final String _deviceId = array.optString(1);
        if(!getBluetoothState(_bluetoothAdapter)){
            notInitCallback(pWebview,_callBackID);
        }else{

            if(ViseBluetooth.getInstance().getBluetoothGatt()==null){
                notConnectionCallback(pWebview,_callBackID);
            }else if(!ViseBluetooth.getInstance().getBluetoothGatt().getDevice().getAddress().equals(_deviceId)){
                notDeviceCallback(pWebview,_callBackID);
            }else{



                List<Map<String, Object>> itemList=new ArrayList<Map<String, Object>>();

                for(BluetoothGattService bleService:ViseBluetooth.getInstance().getBluetoothGatt().getServices()) {

                    Map<String,Object> item=new HashMap<String,Object>();
                    item.put("uuid", bleService.getUuid().toString().toUpperCase());
                    item.put("isPrimary", bleService.getType()== BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    itemList.add(item);
                }

                Map<String,Object> returnValue11 = new HashMap<String, Object>();
                returnValue11.put("state", 0);
                returnValue11.put("message", "successs");
                returnValue11.put("services", itemList);
                callback(pWebview,_callBackID,returnValue11,false );
            }
        }

    }


    /**
     * A service is chosen by case-insensitive substring match on its UUID. A short id can
     * therefore match several services, and their characteristics are all concatenated into one
     * list. Each characteristic carries the four-flag map built by getProperties.
     */
    public void getBLEDeviceCharacteristics(final IWebview pWebview,JSONArray array)
    {
        final String _callBackID = array.optString(0);
        final String _deviceId = array.optString(1);
        final String _serviceId = array.optString(2);
        if(!getBluetoothState(_bluetoothAdapter)) {
            notInitCallback(pWebview,_callBackID);
        }else{

            if(ViseBluetooth.getInstance().getBluetoothGatt()==null ){
                notConnectionCallback(pWebview,_callBackID);
            }else if(!ViseBluetooth.getInstance().getBluetoothGatt().getDevice().getAddress().equals(_deviceId)){
                notDeviceCallback(pWebview,_callBackID);
            }else{

                List<Map<String, Object>> itemList=new ArrayList<Map<String, Object>>();
                try{
                    for(BluetoothGattService bleService:ViseBluetooth.getInstance().getBluetoothGatt().getServices()) {
                        if(_serviceId!=null && bleService.getUuid().toString().toUpperCase().indexOf(_serviceId.toUpperCase())!=-1){
                            for(BluetoothGattCharacteristic blecharacteristic:bleService.getCharacteristics()) {
                                Map<String,Object> item=new HashMap<String,Object>();
                                item.put("uuid", blecharacteristic.getUuid().toString().toUpperCase());
                                int _properties=blecharacteristic.getProperties();
                                item.put("properties", getProperties( _properties));
                                itemList.add(item);
                            }
                        }
                    }

                    Map<String,Object> returnValue12 = new HashMap<String, Object>();
                    returnValue12.put("state", 0);
                    returnValue12.put("message", "successs");
                    returnValue12.put("characteristics", itemList);
                    callback(pWebview,_callBackID,returnValue12,false );
                }catch(Exception e){
                    e.printStackTrace();
                    callback(pWebview, _callBackID, e.toString(),false);
                    return;
                }


            }
        }

    }

    /**
     * Issues one read for each characteristic whose UUID contains the given id, inside each
     * service whose UUID contains the service id. Every read answers the same callback id with the
     * keep flag off. If nothing matches, no answer is sent at all.
     */
    public void readBLECharacteristicValue(final IWebview pWebview,JSONArray array)
    {
        final String _callBackID = array.optString(0);
        final String _deviceId = array.optString(1);
        final String _serviceId = array.optString(2);
        final String _characteristicId = array.optString(3);
        if(!getBluetoothState(_bluetoothAdapter)) {
            notInitCallback(pWebview,_callBackID);
        }else{

            if(ViseBluetooth.getInstance().getBluetoothGatt()==null ){
                notConnectionCallback(pWebview,_callBackID);
            }else if(!ViseBluetooth.getInstance().getBluetoothGatt().getDevice().getAddress().equals(_deviceId)){
                notDeviceCallback(pWebview,_callBackID);
            }else{
                try{
                    for(BluetoothGattService bleService:ViseBluetooth.getInstance().getBluetoothGatt().getServices()) {
                        if(_serviceId!=null && bleService.getUuid().toString().toUpperCase().indexOf(_serviceId.toUpperCase())!=-1){
                            for(BluetoothGattCharacteristic blecharacteristic:bleService.getCharacteristics()) {
                                if(_characteristicId!=null && blecharacteristic.getUuid().toString().toUpperCase().indexOf(_characteristicId.toUpperCase())!=-1){
                                    ViseBluetooth.getInstance().readCharacteristic(blecharacteristic,new ICharacteristicCallback() {
                                        @Override
                                        public void onSuccess(BluetoothGattCharacteristic bluetoothGattCharacteristic) {

                                            Map<String,Object> characteristic=new HashMap<String,Object>();
                                            characteristic.put("characteristicId", bluetoothGattCharacteristic.getUuid().toString().toUpperCase());
                                            characteristic.put("serviceId",bluetoothGattCharacteristic.getService().getUuid().toString().toUpperCase());
                                            // A null value is sent as an empty string. Otherwise
                                            // the bytes are Base64-encoded with DEFAULT flags,
                                            // which can add line breaks.
                                            if(bluetoothGattCharacteristic.getValue()==null){
                                                characteristic.put("value", "");
                                            }else{
                                                String _b64encoded = Base64.encodeToString(bluetoothGattCharacteristic.getValue(), Base64.DEFAULT);
                                                characteristic.put("value", _b64encoded);
                                            }

                                            Map<String,Object> returnValue12 = new HashMap<String, Object>();
                                            returnValue12.put("state", 0);
                                            returnValue12.put("message", "successs");
                                            returnValue12.put("characteristic", characteristic);
                                            callback(pWebview,_callBackID,returnValue12,false );

                                            // A successful read is also pushed to every
                                            // value-change listener, using the same characteristic
                                            // map that the caller got.
                                            if(_onBLECharacteristicValueChangeIds.size()>0)
                                            {
                                                for (Map.Entry<String, IWebview> entry : _onBLECharacteristicValueChangeIds.entrySet()) {
                                                    callback(entry.getValue(),entry.getKey(),characteristic,true );
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(BleException exception) {
                                            callback(pWebview,_callBackID,exception.toString(),false );
                                        }
                                    });
                                }
                            }
                        }

                    }

                }catch(Exception e){
                    e.printStackTrace();
                    callback(pWebview, _callBackID, e.toString(),false);
                    return;
                }
            }
        }




    }
    /**
     * Writes the Base64 value at index 4 to each matching characteristic that allows write or
     * write-without-response. A characteristic that matches by UUID but allows neither is skipped
     * silently, and when nothing qualifies no answer is sent.
     */
    public void writeBLECharacteristicValue(IWebview pWebview,JSONArray array)
    {

        final String _callBackID = array.optString(0);
        final String _deviceId = array.optString(1);
        final String _serviceId = array.optString(2);
        final String _characteristicId = array.optString(3);
        final String _value = array.optString(4);
        if(!getBluetoothState(_bluetoothAdapter)) {
            notInitCallback(pWebview,_callBackID);
        }else{

            if(ViseBluetooth.getInstance().getBluetoothGatt()==null ){
                notConnectionCallback(pWebview,_callBackID);
            }else if(!ViseBluetooth.getInstance().getBluetoothGatt().getDevice().getAddress().equals(_deviceId)){
                notDeviceCallback(pWebview,_callBackID);
            }else{
                try{
                    for(BluetoothGattService bleService:ViseBluetooth.getInstance().getBluetoothGatt().getServices()) {
                        if(_serviceId!=null && bleService.getUuid().toString().toUpperCase().indexOf(_serviceId.toUpperCase())!=-1){
                            for(BluetoothGattCharacteristic blecharacteristic:bleService.getCharacteristics()) {
                                if(_characteristicId!=null && blecharacteristic.getUuid().toString().toUpperCase().indexOf(_characteristicId.toUpperCase())!=-1
                                        && ((blecharacteristic.getProperties()&BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE
                                        || (blecharacteristic.getProperties()&BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                                ){
                                    // Base64.decode throws IllegalArgumentException on malformed
                                    // input. The outer catch then answers with the exception text,
                                    // and no write is issued.
                                    byte[] _decoded = Base64.decode(_value, Base64.DEFAULT);
                                    ViseBluetooth.getInstance().writeCharacteristic(blecharacteristic,_decoded,new ICharacteristicCallback() {
                                        @Override
                                        public void onSuccess(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                                            Map<String,Object> returnValue12 = new HashMap<String, Object>();
                                            returnValue12.put("state", 0);
                                            returnValue12.put("message", "successs");
                                            callback(pWebview,_callBackID,returnValue12,false );
                                        }

                                        @Override
                                        public void onFailure(BleException exception) {
                                            callback(pWebview,_callBackID,exception.toString(),false );
                                        }
                                    });
                                }
                            }
                        }

                    }

                }catch(Exception e){
                    e.printStackTrace();
                    callback(pWebview, _callBackID, e.toString(),false);
                    return;
                }
            }
        }



    }
    /**
     * Turns notifications on or off for the first matching notify or indicate characteristic in
     * each matching service. The success answer at the end is sent whether or not anything
     * matched. Enabled values then arrive at the value-change listeners, not at this callback id.
     */
    public void notifyBLECharacteristicValueChange(IWebview pWebview,JSONArray array)
    {
        final String _callBackID = array.optString(0);
        final String _deviceId = array.optString(1);
        final String _serviceId = array.optString(2);
        final String _characteristicId = array.optString(3);
        final boolean state = array.optBoolean(4);
        if(!getBluetoothState(_bluetoothAdapter)) {
            notInitCallback(pWebview,_callBackID);
        }else{

            if(ViseBluetooth.getInstance().getBluetoothGatt()==null ){
                notConnectionCallback(pWebview,_callBackID);
            }else if(!ViseBluetooth.getInstance().getBluetoothGatt().getDevice().getAddress().equals(_deviceId)){
                notDeviceCallback(pWebview,_callBackID);
            }else{
                try{

                    for(BluetoothGattService bleService:ViseBluetooth.getInstance().getBluetoothGatt().getServices()) {
                        if(_serviceId!=null && bleService.getUuid().toString().toUpperCase().indexOf(_serviceId.toUpperCase())!=-1){
                            for(BluetoothGattCharacteristic blecharacteristic:bleService.getCharacteristics()) {
                                if(_characteristicId!=null && blecharacteristic.getUuid().toString().toUpperCase().indexOf(_characteristicId.toUpperCase())!=-1
                                        && ( (blecharacteristic.getProperties()&BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY
                                        || (blecharacteristic.getProperties()&BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE ) ){

                                    // With state true, every descriptor of the characteristic is
                                    // written first. Then the library enables notification, and
                                    // its callback forwards each value to the listeners.
                                    if(state){

                                        // Write the enable-notification value to every descriptor first
                                        List<BluetoothGattDescriptor> descriptorList = blecharacteristic.getDescriptors();
                                        if (descriptorList != null && descriptorList.size() > 0) {
                                            for (BluetoothGattDescriptor descriptor : descriptorList) {
                                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                                ViseBluetooth.getInstance().getBluetoothGatt().writeDescriptor(descriptor);
                                            }
                                        }


                                        ViseBluetooth.getInstance()
                                                .enableCharacteristicNotification(blecharacteristic,new ICharacteristicCallback() {
                                                    @Override
                                                    public void onSuccess(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                                                        // Each value is sent only to registered listeners.
                                                        // The deviceId is the connected address uppercased,
                                                        // and the value is Base64 with DEFAULT flags.
                                                        if(_onBLECharacteristicValueChangeIds.size()>0)
                                                        {
                                                            for (Map.Entry<String, IWebview> entry : _onBLECharacteristicValueChangeIds.entrySet()) {
                                                                Map<String,Object> returnValue13 = new HashMap<String, Object>();
                                                                returnValue13.put("state", 0);
                                                                returnValue13.put("message", "successs");
                                                                returnValue13.put("deviceId",ViseBluetooth.getInstance().getBluetoothGatt().getDevice().getAddress().toUpperCase());
                                                                returnValue13.put("serviceId",bluetoothGattCharacteristic.getService().getUuid().toString().toUpperCase());
                                                                returnValue13.put("characteristicId",bluetoothGattCharacteristic.getUuid().toString().toUpperCase());
                                                                String _b64encoded = Base64.encodeToString(bluetoothGattCharacteristic.getValue(), Base64.DEFAULT);
                                                                returnValue13.put("value",_b64encoded);
                                                                callback(entry.getValue(),entry.getKey(),returnValue13,true );
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(BleException pException) {
                                                        // A failure answers the original callback id on the
                                                        // ERROR status. That id may already have had the
                                                        // success answer below, so it can receive both.
                                                        Map<String,Object> returnValue13 = new HashMap<String, Object>();
                                                        returnValue13.put("state", -1);
                                                        returnValue13.put("message", "failure");
                                                        callbackError(pWebview,_callBackID,returnValue13,false );
                                                    }
                                                }, true);

                                    }else{
                                        // Turning notifications off changes only the local
                                        // setting. The descriptors are not written back here.
                                        ViseBluetooth.getInstance().getBluetoothGatt().setCharacteristicNotification(blecharacteristic,false);
                                    }
                                    // break leaves only the characteristic loop, so the search
                                    // goes on in any further service whose UUID also matches.
                                    break;

                                }
                            }
                        }

                    }

                    Map<String,Object> returnValue12 = new HashMap<String, Object>();
                    returnValue12.put("state", 0);
                    returnValue12.put("message", "successs");
                    callback(pWebview,_callBackID,returnValue12,false );
                }catch(Exception e){
                    e.printStackTrace();
                    callback(pWebview, _callBackID, e.toString(),false);
                    return;
                }
            }

        }

    }
    /**
     * Registers a connection-state listener with no adapter or connection check, and sends no
     * answer. The id is answered only by later connection failures or disconnects.
     */
    public void onBLEConnectionStateChange(IWebview pWebview,JSONArray array)
    {
        final String _callBackID = array.optString(0);
        _onBLEConnectionStateChangeIds.put(_callBackID, pWebview);

    }
    /**
     * Registers a value-change listener only while the adapter is on and a GATT connection exists.
     * Otherwise it answers once with an error and does not register. A registered id receives both
     * read results and notified values.
     */
    public void onBLECharacteristicValueChange(final IWebview pWebview,JSONArray array)
    {
        final String _callBackID = array.optString(0);

        if(!getBluetoothState(_bluetoothAdapter)) {
            notInitCallback(pWebview,_callBackID);
        }else{

            if(ViseBluetooth.getInstance().getBluetoothGatt()==null ){
                notConnectionCallback(pWebview,_callBackID);
            }else{
                _onBLECharacteristicValueChangeIds.put(_callBackID,pWebview);
            }

        }
    }



}
