/*
 * Builds a tabbed test screen whose toggles, text fields and buttons read and change
 * device-management policies through manager objects created once in initManagers. onCreate sets
 * the context, creates the managers, builds the widgets and tabs, and then syncs the toggles with
 * the current policy values, in that order. Each toggle's click listener reads the current policy
 * value, writes the opposite value, reads it again and shows the re-read value on the toggle. A
 * read of -9000 skips the write or the refresh and shows a toast instead. The buttons pass package
 * names, or a Wi-Fi configuration built from the WiFi tab's fields, to the managers, and
 * exceptions in those handlers are logged rather than thrown.
 */
package com.Android.Afaria.LG;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.Android.Afaria.AfariaBaseActivity;
import com.Android.Afaria.tools.DebugLogger;
import com.lge.mdm.config.LGMDMWifiConfiguration;

public class LGTestActivity extends AfariaBaseActivity {
   /**
    * Set to the activity itself at the start of onCreate. Every manager and widget is constructed
    * with it, so it must be assigned before initManagers, buildTabs and buildControls run, or they
    * would receive null.
    */
   Context context = null;

   LgMdmAdapter mdmAdapter = null;

   /**
    * The manager fields are filled in sequence inside one try block in initManagers. If a
    * constructor throws, that field and every field assigned after it stay null. The listeners and
    * updateControlStates test a manager field for null and return or skip their block when it is
    * null.
    */
   LGPolicyManager appPolicyManager = null;
   LgDevicePolicy devicePolicy = null;
   LgVpnManager vpnManager = null;
   LgWifiPolicy wifiNetworkManager = null;
   LgCertificateManager certificateManager = null;
   LgLocationManager locationManager = null;

   /**
    * Lives on the App tab and drives the unknown-source install policy through appPolicyManager
    * via unknownSourceClickListener.
    */
   private ToggleButton unknownSourceToggle;

   /**
    * The one package name shared by the three wipe buttons. Each button rereads it on every click,
    * and an empty field makes the click do nothing.
    */
   private EditText appPackageField;
   private Button wipeAppDataButton;
   private Button wipeAppCacheButton;
   private Button wipeAddDefaultButton;

   /**
    * The package name and the policy id are read together by the four list buttons. A click acts
    * only when both fields are non-empty.
    */
   private EditText policyPackageField;
   private EditText appPolicyIdField;

   private Button addBlacklistButton;
   private Button addWhitelistButton;
   private Button removeBlacklistButton;
   private Button removeWhitelistButton;

   /**
    * Each policy toggle below is checked when its getter returns 1 and unchecked for any other
    * value. It is disabled only when the getter returns -9000. Both updateControlStates and the
    * toggle's own click listener apply this rule.
    */
   private ToggleButton browserToggle;

   private ToggleButton usbToggle;
   private ToggleButton emsToggle;
   private ToggleButton microphoneToggle;
   private ToggleButton wifiToggle;
   private ToggleButton gpsToggle;
   private ToggleButton wirelessToggle;

   /**
    * Offers three fixed labels. A selection is handled only by BluetoothItemSelectedListener.
    */
   private Spinner bluetoothSpinner;

   private ToggleButton tetheringToggle;
   /**
    * Made read-only in buildControls. tetheringClickListener is the only code that writes it,
    * filling in "allowed" or "not allowed" after a successful toggle.
    */
   private EditText tetheringStatusField;

   /**
    * The Wi-Fi network inputs feed addNetworkButton. Their enabled state follows the Wi-Fi policy:
    * updateControlStates sets it at start, and wifiClickListener sets it after each successful
    * toggle.
    */
   private EditText ssidField;
   private ToggleButton hiddenSsidToggle;
   private Spinner securitySpinner;
   private EditText preSharedKeyField;
   private EditText wepKeyField;
   private Button addNetworkButton;

   private TabWidget tabWidget;
   private FrameLayout tabContentFrame;
   private TabHost tabHost;
   /**
    * Every tab content factory overwrites this field with the scroll view it creates, so it refers
    * to whichever tab's content was created last.
    */
   private ScrollView tabScrollView;

   /**
    * Constructs the policy managers with the activity context. All construction shares one try
    * block, so a failure is logged and onCreate carries on with the remaining fields still null.
    */
   private void initManagers() {
      try {
         this.mdmAdapter = new LgMdmAdapter(this.context);
         this.appPolicyManager = new LGPolicyManager(this.context);

         this.devicePolicy = new LgDevicePolicy(this.context);
         this.vpnManager = new LgVpnManager(this.context);
         this.wifiNetworkManager = new LgWifiPolicy(this.context);
         this.locationManager = new LgLocationManager(this.context);

         this.devicePolicy = new LgDevicePolicy(this.context);
      }
      catch (Exception e) {
         DebugLogger.logError("LG", "Exception: ", e);
      }
   }

   /**
    * Appends a centered text line to the given layout. The tab builders call it just before adding
    * the widget the text describes, so each caption sits directly above its control.
    */
   private void addLabel(LinearLayout layout, String text) {
      TextView label = new TextView(this.context);

      label.setGravity(Gravity.CENTER);
      label.setText(text);

      layout.addView(label);
   }

   /**
    * Assembles a TabHost in code instead of from a layout resource. TabHost.setup() locates its
    * tab strip and content frame by the framework ids android.R.id.tabs and
    * android.R.id.tabcontent, so both children need those ids and must be added before setup()
    * runs. setup() in turn must run before any addTab.
    */
   private void buildTabs() {
      try {

         LinearLayout layout = new LinearLayout(this);
         layout.setOrientation(LinearLayout.VERTICAL);

         this.tabWidget = new TabWidget(this);
         this.tabWidget.setId(android.R.id.tabs);

         this.tabContentFrame = new FrameLayout(this);
         this.tabContentFrame.setId(android.R.id.tabcontent);
         // TabHost is a FrameLayout, so the tab strip and the content frame are stacked at the
         // same origin. The 100-pixel top padding keeps tab content from drawing underneath the
         // strip.
         this.tabContentFrame.setPadding(0, 100, 0, 0);

         // The two-argument constructor is used with null attributes because there is no XML
         // layout to read attributes from.
         this.tabHost = new TabHost(this, null);

         this.tabHost.addView(this.tabWidget);
         this.tabHost.addView(this.tabContentFrame);

         this.tabHost.setup();

         // buildControls creates every widget that the tab factories below attach. It has to run
         // before the first addTab, because adding the first tab can already ask for that tab's
         // content, and a factory would otherwise add null views.
         buildControls();

         TabHost.TabSpec tab;

         tab = this.tabHost.newTabSpec("TAB_EMAIL");
         tab.setIndicator("Email");
         // The Email tab's factory returns an empty scrolling column with no controls.
         tab.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
               LGTestActivity.this.tabScrollView = new ScrollView(LGTestActivity.this.context);

               LinearLayout scrollLayout = new LinearLayout(LGTestActivity.this.context);
               // Full width and wrapped height let the column grow with its children, so the
               // enclosing ScrollView can scroll it once it is taller than the screen.
               LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
               scrollLayout.setOrientation(LinearLayout.VERTICAL);
               scrollLayout.setLayoutParams(layoutParams);

               LGTestActivity.this.tabScrollView.addView(scrollLayout);

               // The returned view becomes the tab's content. Storing it in tabScrollView first is
               // why that field always holds the most recently created tab.
               return LGTestActivity.this.tabScrollView;
            }
         });
         this.tabHost.addTab(tab);

         tab = this.tabHost.newTabSpec("TAB_APP");
         tab.setIndicator("App");
         tab.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
               LGTestActivity.this.tabScrollView = new ScrollView(LGTestActivity.this.context);

               LinearLayout scrollLayout = new LinearLayout(LGTestActivity.this.context);
               LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
               scrollLayout.setOrientation(LinearLayout.VERTICAL);
               scrollLayout.setLayoutParams(layoutParams);

               // Each control field is added to exactly one tab's layout. An Android view can have
               // only one parent, so placing the same field in a second tab would throw when that
               // tab's content is created.
               scrollLayout.addView(LGTestActivity.this.unknownSourceToggle);

               // The three wipe buttons under this caption all read appPackageField, and the four
               // list buttons below read policyPackageField and appPolicyIdField.
               addLabel(scrollLayout, "App Package Name for Wipe");
               scrollLayout.addView(LGTestActivity.this.appPackageField);
               scrollLayout.addView(LGTestActivity.this.wipeAppDataButton);
               scrollLayout.addView(LGTestActivity.this.wipeAppCacheButton);
               scrollLayout.addView(LGTestActivity.this.wipeAddDefaultButton);

               addLabel(scrollLayout, "App Package Name for White/Black");
               scrollLayout.addView(LGTestActivity.this.policyPackageField);
               addLabel(scrollLayout, "App Policy ID for White/Black");
               scrollLayout.addView(LGTestActivity.this.appPolicyIdField);
               scrollLayout.addView(LGTestActivity.this.addBlacklistButton);
               scrollLayout.addView(LGTestActivity.this.addWhitelistButton);
               scrollLayout.addView(LGTestActivity.this.removeBlacklistButton);
               scrollLayout.addView(LGTestActivity.this.removeWhitelistButton);

               LGTestActivity.this.tabScrollView.addView(scrollLayout);

               return LGTestActivity.this.tabScrollView;
            }
         });
         this.tabHost.addTab(tab);

         tab = this.tabHost.newTabSpec("TAB_DEVICE");
         tab.setIndicator("Device");
         tab.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
               LGTestActivity.this.tabScrollView = new ScrollView(LGTestActivity.this.context);

               LinearLayout scrollLayout = new LinearLayout(LGTestActivity.this.context);
               LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
               scrollLayout.setOrientation(LinearLayout.VERTICAL);
               scrollLayout.setLayoutParams(layoutParams);

               // The Device tab holds only the browser toggle. Its state is set by
               // updateControlStates and by browserClickListener.
               addLabel(scrollLayout, "Allow Browser");
               scrollLayout.addView(LGTestActivity.this.browserToggle);

               LGTestActivity.this.tabScrollView.addView(scrollLayout);

               return LGTestActivity.this.tabScrollView;
            }
         });
         this.tabHost.addTab(tab);

         tab = this.tabHost.newTabSpec("TAB_MISC");
         tab.setIndicator("Misc");
         tab.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
               LGTestActivity.this.tabScrollView = new ScrollView(LGTestActivity.this.context);

               LinearLayout scrollLayout = new LinearLayout(LGTestActivity.this.context);
               LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
               scrollLayout.setOrientation(LinearLayout.VERTICAL);
               scrollLayout.setLayoutParams(layoutParams);

               // The Misc tab collects the USB, external memory slot, GPS, wireless location and
               // microphone toggles plus the Bluetooth spinner. Each toggle's listener is attached
               // in buildControls.
               addLabel(scrollLayout, "Allow USB");
               scrollLayout.addView(LGTestActivity.this.usbToggle);
               addLabel(scrollLayout, "Allow EMS");
               scrollLayout.addView(LGTestActivity.this.emsToggle);
               addLabel(scrollLayout, "Allow GPS");
               scrollLayout.addView(LGTestActivity.this.gpsToggle);
               addLabel(scrollLayout, "Allow Wireless");
               scrollLayout.addView(LGTestActivity.this.wirelessToggle);
               addLabel(scrollLayout, "Allow Microphone");
               scrollLayout.addView(LGTestActivity.this.microphoneToggle);
               addLabel(scrollLayout, "Set Bluetooth");
               scrollLayout.addView(LGTestActivity.this.bluetoothSpinner);

               LGTestActivity.this.tabScrollView.addView(scrollLayout);

               return LGTestActivity.this.tabScrollView;
            }
         });
         this.tabHost.addTab(tab);

         tab = this.tabHost.newTabSpec("TAB_SERVICE");
         tab.setIndicator("Service");
         tab.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
               LGTestActivity.this.tabScrollView = new ScrollView(LGTestActivity.this.context);

               LinearLayout scrollLayout = new LinearLayout(LGTestActivity.this.context);
               LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
               scrollLayout.setOrientation(LinearLayout.VERTICAL);
               scrollLayout.setLayoutParams(layoutParams);

               // The status field under the toggle stays empty until the first successful
               // tethering toggle click writes to it.
               addLabel(scrollLayout, "Allow Tethering");
               scrollLayout.addView(LGTestActivity.this.tetheringToggle);
               addLabel(scrollLayout, "Tethering Status");
               scrollLayout.addView(LGTestActivity.this.tetheringStatusField);

               LGTestActivity.this.tabScrollView.addView(scrollLayout);

               return LGTestActivity.this.tabScrollView;
            }
         });
         this.tabHost.addTab(tab);

         // Like the Email tab, the VPN tab's factory returns an empty scrolling column.
         tab = this.tabHost.newTabSpec("TAB_VPN");
         tab.setIndicator("VPN");
         tab.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
               LGTestActivity.this.tabScrollView = new ScrollView(LGTestActivity.this.context);

               LinearLayout scrollLayout = new LinearLayout(LGTestActivity.this.context);
               LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
               scrollLayout.setOrientation(LinearLayout.VERTICAL);
               scrollLayout.setLayoutParams(layoutParams);

               LGTestActivity.this.tabScrollView.addView(scrollLayout);

               return LGTestActivity.this.tabScrollView;
            }
         });
         this.tabHost.addTab(tab);

         tab = this.tabHost.newTabSpec("TAB_WIFI");
         tab.setIndicator("WiFi");
         tab.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
               LGTestActivity.this.tabScrollView = new ScrollView(LGTestActivity.this.context);

               LinearLayout scrollLayout = new LinearLayout(LGTestActivity.this.context);
               LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
               scrollLayout.setOrientation(LinearLayout.VERTICAL);
               scrollLayout.setLayoutParams(layoutParams);

               // The network inputs on this tab are enabled only while the Wi-Fi policy reads 1.
               // The Wi-Fi toggle itself stays usable unless its getter returns -9000.
               addLabel(scrollLayout, "Allow Wifi");
               scrollLayout.addView(LGTestActivity.this.wifiToggle);
               addLabel(scrollLayout, "SSID");
               scrollLayout.addView(LGTestActivity.this.ssidField);
               addLabel(scrollLayout, "Hidden SSID");
               scrollLayout.addView(LGTestActivity.this.hiddenSsidToggle);
               addLabel(scrollLayout, "Security");
               scrollLayout.addView(LGTestActivity.this.securitySpinner);
               addLabel(scrollLayout, "Preshared Key");
               scrollLayout.addView(LGTestActivity.this.preSharedKeyField);
               addLabel(scrollLayout, "WEP Key");
               scrollLayout.addView(LGTestActivity.this.wepKeyField);
               scrollLayout.addView(LGTestActivity.this.addNetworkButton);

               LGTestActivity.this.tabScrollView.addView(scrollLayout);

               return LGTestActivity.this.tabScrollView;
            }
         });
         this.tabHost.addTab(tab);

         // The TabHost goes into a vertical root layout, which becomes the activity's content
         // view.
         layout.addView(this.tabHost);

         setContentView(layout);
      }
      catch (Exception e) {
         DebugLogger.logError("LG", "Exception: ", e);
      }
   }

   /**
    * Creates every widget and wires its handler. The toggles reuse the final listener fields
    * declared further down. Those are instance initializers that run when the activity object is
    * constructed, before onCreate, so they are already non-null here.
    */
   private void buildControls() {
      this.unknownSourceToggle = new ToggleButton(this.context);
      this.unknownSourceToggle.setOnClickListener(this.unknownSourceClickListener);

      this.appPackageField = new EditText(this.context);
      this.wipeAppDataButton = new Button(this.context);
      this.wipeAppDataButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            try {
               // getText().toString() returns an empty string for an empty field, so in practice
               // the length test decides whether anything happens.
               String appName = LGTestActivity.this.appPackageField.getText().toString();
               if (null == appName || 0 == appName.length()) {
                  ;
               }
               else {
                  // The toast is shown only after wipeAppData returns without throwing. A thrown
                  // exception skips the toast and is only logged.
                  LGTestActivity.this.appPolicyManager.wipeAppData(appName);
                  Toast.makeText(LGTestActivity.this, "Wiping application data for: " + appName, Toast.LENGTH_LONG).show();
               }
            }
            catch (Exception e) {
               DebugLogger.logError("LG", "Exception: ", e);
            }
         }
      });
      this.wipeAppDataButton.setText("Wipe App Data");

      this.wipeAppCacheButton = new Button(this.context);
      this.wipeAppCacheButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            try {
               String appName = LGTestActivity.this.appPackageField.getText().toString();
               if (null == appName || 0 == appName.length()) {
                  ;
               }
               else {
                  // Same flow as the data wipe, but calls wipeAppCache on the package named in
                  // appPackageField.
                  LGTestActivity.this.appPolicyManager.wipeAppCache(appName);
                  Toast.makeText(LGTestActivity.this, "Wiping application cache for: " + appName, Toast.LENGTH_LONG).show();
               }
            }
            catch (Exception e) {
               DebugLogger.logError("LG", "Exception: ", e);
            }
         }
      });
      this.wipeAppCacheButton.setText("Wipe App Cache");

      this.wipeAddDefaultButton = new Button(this.context);
      this.wipeAddDefaultButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            try {
               String appName = LGTestActivity.this.appPackageField.getText().toString();
               if (null == appName || 0 == appName.length()) {
                  ;
               }
               else {
                  // Same flow again, calling wipeAppDefault. The button text keeps the "Add
                  // Default" wording of its field name.
                  LGTestActivity.this.appPolicyManager.wipeAppDefault(appName);
                  Toast.makeText(LGTestActivity.this, "Wiping application default for: " + appName, Toast.LENGTH_LONG).show();
               }
            }
            catch (Exception e) {
               DebugLogger.logError("LG", "Exception: ", e);
            }
         }
      });
      this.wipeAddDefaultButton.setText("Wipe Add Default");

      this.policyPackageField = new EditText(this.context);
      this.appPolicyIdField = new EditText(this.context);
      this.addBlacklistButton = new Button(this.context);
      this.addBlacklistButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            try {
               String appName = LGTestActivity.this.policyPackageField.getText().toString();
               String appID = LGTestActivity.this.appPolicyIdField.getText().toString();
               // Both fields must be non-empty. For example, package "com.example.app" with an
               // empty policy id field leaves the lists untouched and shows no toast.
               if (null == appName || 0 == appName.length() || null == appID || 0 == appID.length()) {
                  ;
               }
               else {
                  // The add buttons call setBlackListItem or setWhiteListItem with true, and the
                  // remove buttons call the same methods with false. Only the package name is
                  // passed to the manager.
                  LGTestActivity.this.appPolicyManager.setBlackListItem(appName, true);
                  Toast.makeText(LGTestActivity.this, "Adding " + appName + " with policy " + appID + " to blacklist.", Toast.LENGTH_LONG)
                        .show();
               }
            }
            catch (Exception e) {
               DebugLogger.logError("LG", "Exception: ", e);
            }
         }
      });
      this.addBlacklistButton.setText("Add to Blacklist");

      this.addWhitelistButton = new Button(this.context);
      this.addWhitelistButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            try {
               String appName = LGTestActivity.this.policyPackageField.getText().toString();
               String appID = LGTestActivity.this.appPolicyIdField.getText().toString();
               if (null == appName || 0 == appName.length() || null == appID || 0 == appID.length()) {
                  ;
               }
               else {
                  // Adds the package to the whitelist with the same guard, flag and toast pattern
                  // as the blacklist button above.
                  LGTestActivity.this.appPolicyManager.setWhiteListItem(appName, true);
                  Toast.makeText(LGTestActivity.this, "Adding " + appName + " with policy " + appID + " to whitelist.", Toast.LENGTH_LONG)
                        .show();
               }
            }
            catch (Exception e) {
               DebugLogger.logError("LG", "Exception: ", e);
            }
         }
      });
      this.addWhitelistButton.setText("Add to Whitelist");

      this.removeBlacklistButton = new Button(this.context);
      this.removeBlacklistButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            try {
               String appName = LGTestActivity.this.policyPackageField.getText().toString();
               String appID = LGTestActivity.this.appPolicyIdField.getText().toString();
               if (null == appName || 0 == appName.length() || null == appID || 0 == appID.length()) {
                  ;
               }
               else {
                  // Passing false to setBlackListItem takes the package off the blacklist. The
                  // toast wording is the only other difference from the add handler.
                  LGTestActivity.this.appPolicyManager.setBlackListItem(appName, false);
                  Toast.makeText(LGTestActivity.this, "Removing " + appName + " with policy " + appID + " from blacklist.", Toast.LENGTH_LONG)
                        .show();
               }
            }
            catch (Exception e) {
               DebugLogger.logError("LG", "Exception: ", e);
            }
         }
      });
      this.removeBlacklistButton.setText("Remove from Blacklist");

      this.removeWhitelistButton = new Button(this.context);
      this.removeWhitelistButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            try {
               String appName = LGTestActivity.this.policyPackageField.getText().toString();
               String appID = LGTestActivity.this.appPolicyIdField.getText().toString();
               if (null == appName || 0 == appName.length() || null == appID || 0 == appID.length()) {
                  ;
               }
               else {
                  // Removes from the whitelist by passing false to setWhiteListItem.
                  LGTestActivity.this.appPolicyManager.setWhiteListItem(appName, false);
                  Toast.makeText(LGTestActivity.this, "Removing " + appName + " with policy " + appID + " from whitelist.", Toast.LENGTH_LONG)
                        .show();
               }
            }
            catch (Exception e) {
               DebugLogger.logError("LG", "Exception: ", e);
            }
         }
      });
      this.removeWhitelistButton.setText("Remove from Whitelist");

      this.browserToggle = new ToggleButton(this.context);
      // Each toggle gets its shared click listener here. The listener, not the toggle's own flip,
      // decides the final checked state.
      this.browserToggle.setOnClickListener(this.browserClickListener);

      this.usbToggle = new ToggleButton(this.context);
      this.usbToggle.setOnClickListener(this.usbClickListener);
      this.emsToggle = new ToggleButton(this.context);
      this.emsToggle.setOnClickListener(this.emsClickListener);
      this.gpsToggle = new ToggleButton(this.context);
      this.gpsToggle.setOnClickListener(this.gpsClickListener);
      this.wirelessToggle = new ToggleButton(this.context);
      this.wirelessToggle.setOnClickListener(this.wirelessClickListener);
      this.microphoneToggle = new ToggleButton(this.context);
      this.microphoneToggle.setOnClickListener(this.microphoneClickListener);

      this.bluetoothSpinner = new Spinner(this.context);

      // Both spinners use the framework's stock item and dropdown layouts, so no app layout
      // resources are needed.
      ArrayAdapter<String> bluetoothAdapter = new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item);
      bluetoothAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      // Entry positions are fixed by insertion order: 0 is "Enable", 1 is "Audio Only" and 2 is
      // "Disable".
      bluetoothAdapter.add("Enable");
      bluetoothAdapter.add("Audio Only");
      bluetoothAdapter.add("Disable");

      this.bluetoothSpinner.setAdapter(bluetoothAdapter);
      // A selection only produces a toast. No manager is called from this spinner.
      this.bluetoothSpinner.setOnItemSelectedListener(new BluetoothItemSelectedListener());

      this.tetheringToggle = new ToggleButton(this.context);
      this.tetheringToggle.setOnClickListener(this.tetheringClickListener);
      this.tetheringStatusField = new EditText(this.context);
      // Disabled so the user cannot type into it. It serves only as a display for
      // tetheringClickListener's result.
      this.tetheringStatusField.setEnabled(false);

      this.wifiToggle = new ToggleButton(this.context);
      this.wifiToggle.setOnClickListener(this.wifiClickListener);

      this.ssidField = new EditText(this.context);
      this.hiddenSsidToggle = new ToggleButton(this.context);
      this.securitySpinner = new Spinner(this.context);

      ArrayAdapter<String> securityAdapter = new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item);
      securityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      // The label text itself is what addNetwork receives, so changing or reordering these strings
      // changes the value sent to the Wi-Fi manager.
      securityAdapter.add("None");
      securityAdapter.add("WEP");
      securityAdapter.add("WPA/WPA2 PSK");
      securityAdapter.add("802.1x Enterprise");

      this.securitySpinner.setAdapter(securityAdapter);

      this.preSharedKeyField = new EditText(this.context);
      this.wepKeyField = new EditText(this.context);
      this.addNetworkButton = new Button(this.context);
      this.addNetworkButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            try {
               // A fresh configuration is built on every click from the current field values.
               // Nothing is kept between clicks.
               LGMDMWifiConfiguration config = new LGMDMWifiConfiguration();

               config.SSID = LGTestActivity.this.ssidField.getText().toString();
               config.hiddenSSID = LGTestActivity.this.hiddenSsidToggle.isChecked();
               // Each key is copied only when its field is non-empty, leaving the configuration's
               // own default otherwise. For example, a WEP key of "abc" produces wepKeys =
               // {"abc"}, a one-element array, while an empty WEP field leaves wepKeys untouched.
               if (LGTestActivity.this.preSharedKeyField.getText().toString().length() > 0) {
                  config.preSharedKey = LGTestActivity.this.preSharedKeyField.getText().toString();
               }
               if (LGTestActivity.this.wepKeyField.getText().toString().length() > 0) {
                  config.wepKeys = new String[1];
                  config.wepKeys[0] = LGTestActivity.this.wepKeyField.getText().toString();
               }

               // The selected label, for example "WPA/WPA2 PSK", is passed as the security
               // argument together with true as the third argument.
               String security = LGTestActivity.this.securitySpinner.getSelectedItem().toString();

               int result = LGTestActivity.this.wifiNetworkManager.addNetwork(config, security, true);

               // The integer returned by addNetwork is shown unchanged, for example "addNetwork:
               // 3". The code does not interpret it further.
               Toast.makeText(LGTestActivity.this.context, "addNetwork: " + result, Toast.LENGTH_SHORT).show();
            }
            catch (Exception e) {
               DebugLogger.logError("LG", "Exception: ", e);
            }
         }
      });
      this.addNetworkButton.setText("Add Network");
   }

   /**
    * Reads each policy once and applies the toggle rule: checked when the value is 1, disabled
    * only when it is -9000. For example, getAllowUsb returning 0 leaves the USB toggle unchecked
    * but usable, while -9000 leaves it unchecked and disabled. A null manager skips its block, so
    * those toggles keep their default unchecked, enabled state.
    */
   private void updateControlStates() {
      if (null != this.devicePolicy) {
         int usbState = this.devicePolicy.getAllowUsb();
         this.usbToggle.setChecked(usbState == 1);
         this.usbToggle.setEnabled(usbState != -9000);

         int emsState = this.devicePolicy.getAllowExternalMemorySlot();
         this.emsToggle.setChecked(emsState == 1);
         this.emsToggle.setEnabled(emsState != -9000);
      }

      if (null != this.locationManager) {
         int gpsState = this.locationManager.getAllowGpsLocation();
         this.gpsToggle.setChecked(gpsState == 1);
         this.gpsToggle.setEnabled(gpsState != -9000);

         int wirelessState = this.locationManager.getAllowWirelessLocation();
         this.wirelessToggle.setChecked(wirelessState == 1);
         this.wirelessToggle.setEnabled(wirelessState != -9000);
      }

      if (null != this.devicePolicy) {
         int browserState = this.devicePolicy.getAllowBrowser();
         this.browserToggle.setChecked(browserState == 1);
         this.browserToggle.setEnabled(browserState != -9000);
      }

      if (null != this.devicePolicy) {
         int tetheringState = this.devicePolicy.getAllowTethering();
         this.tetheringToggle.setChecked(tetheringState == 1);
         this.tetheringToggle.setEnabled(tetheringState != -9000);
      }

      if (null != this.wifiNetworkManager) {
         // Worked cases: wifiState 1 enables the toggle and all network inputs, 0 enables only the
         // toggle and leaves it unchecked, and -9000 disables everything in this block.
         int wifiState = this.devicePolicy.getAllowWifi();

         boolean result = (wifiState != -9000);
         boolean value = (wifiState == 1);

         this.wifiToggle.setChecked(value);
         this.wifiToggle.setEnabled(result);

         // network fields are editable only when Wi-Fi is readable and allowed
         result &= value;

         this.ssidField.setEnabled(result);
         this.hiddenSsidToggle.setEnabled(result);
         this.securitySpinner.setEnabled(result);
         this.preSharedKeyField.setEnabled(result);
         this.wepKeyField.setEnabled(result);
         this.addNetworkButton.setEnabled(result);
      }
   }

   /**
    * The order matters. The context must exist before the managers and widgets are constructed.
    * updateControlStates comes last because it reads the managers and writes to widgets that
    * buildTabs creates.
    */
   @Override
   public void onCreate(Bundle icicle) {
      super.onCreate(icicle);

      this.context = this;

      initManagers();

      buildTabs();

      updateControlStates();
   }

   /**
    * Every toggle listener follows one pattern: read the policy, write its opposite, read it again
    * and show that value on the toggle. A ToggleButton has already flipped itself when onClick
    * runs, so setChecked with the re-read value overrides that flip. For example, a read of 1
    * leads to setAllowBrowser(false), and a re-read of 0 unchecks the toggle.
    */
   private final View.OnClickListener browserClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         if (LGTestActivity.this.devicePolicy == null) {
            // With no device policy manager the click returns silently, and the toggle keeps the
            // state the click gave it.
            return;
         }
         int result = LGTestActivity.this.devicePolicy.getAllowBrowser();
         if (result != -9000) {
            boolean value = (result == 1);

            String logMessage;
            if (value) {
               LGTestActivity.this.devicePolicy.setAllowBrowser(false);
               Toast.makeText(LGTestActivity.this.context, "setAllowBrowser: false", Toast.LENGTH_SHORT).show();
               logMessage = "You can not use Browser!!";
            }
            else {
               LGTestActivity.this.devicePolicy.setAllowBrowser(true);
               Toast.makeText(LGTestActivity.this.context, "setAllowBrowser: true", Toast.LENGTH_SHORT).show();
               logMessage = "You can use Browser!!";
            }
            DebugLogger.logDebug("LG", logMessage);

            // Re-reading instead of trusting the written value means the toggle shows what the
            // policy reports after the write, even if that differs from what was requested.
            int check = LGTestActivity.this.devicePolicy.getAllowBrowser();
            if (check != -9000) {
               LGTestActivity.this.browserToggle.setChecked(check == 1);
               return;
            }
         }
         // Reached when either the first read or the re-read returns -9000. On this path the
         // toggle keeps the checked state the click gave it.
         Toast.makeText(LGTestActivity.this.context, "getAllowBrowser returned -9000", Toast.LENGTH_SHORT).show();
      }
   };

   /**
    * Flips the USB policy with the browser listener's pattern. For example, a read of 0 calls
    * setAllowUsb(true), and a re-read of 1 leaves the toggle checked.
    */
   private final View.OnClickListener usbClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         if (LGTestActivity.this.devicePolicy == null) {
            return;
         }
         int result = LGTestActivity.this.devicePolicy.getAllowUsb();
         if (result != -9000) {
            boolean value = (result == 1);

            String logMessage;
            if (value) {
               LGTestActivity.this.devicePolicy.setAllowUsb(false);
               Toast.makeText(LGTestActivity.this.context, "setAllowUSB: false", Toast.LENGTH_SHORT).show();
               logMessage = "Disallow USB T_T";
            }
            else {
               LGTestActivity.this.devicePolicy.setAllowUsb(true);
               Toast.makeText(LGTestActivity.this.context, "setAllowUSB: true", Toast.LENGTH_SHORT).show();
               logMessage = "Allow USB ^^";
            }
            DebugLogger.logDebug("LG", logMessage);

            int check = LGTestActivity.this.devicePolicy.getAllowUsb();
            if (check != -9000) {
               LGTestActivity.this.usbToggle.setChecked(check == 1);
               return;
            }
         }
         Toast.makeText(LGTestActivity.this.context, "getAllowUSB returned -9000", Toast.LENGTH_SHORT).show();
      }
   };

   /**
    * Flips the external memory slot policy with the same read, write opposite and re-read steps.
    */
   private final View.OnClickListener emsClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         if (LGTestActivity.this.devicePolicy == null) {
            return;
         }
         int result = LGTestActivity.this.devicePolicy.getAllowExternalMemorySlot();
         if (result != -9000) {
            boolean value = (result == 1);

            String logMessage;
            if (value) {
               LGTestActivity.this.devicePolicy.setAllowExternalMemorySlot(false);
               Toast.makeText(LGTestActivity.this.context, "setAllowEMS: false", Toast.LENGTH_SHORT).show();
               logMessage = "Disallow EMS T_T";
            }
            else {
               LGTestActivity.this.devicePolicy.setAllowExternalMemorySlot(true);
               Toast.makeText(LGTestActivity.this.context, "setAllowEMS: true", Toast.LENGTH_SHORT).show();
               logMessage = "Allow EMS ^^";
            }
            DebugLogger.logDebug("LG", logMessage);

            int check = LGTestActivity.this.devicePolicy.getAllowExternalMemorySlot();
            if (check != -9000) {
               LGTestActivity.this.emsToggle.setChecked(check == 1);
               return;
            }
         }
         Toast.makeText(LGTestActivity.this.context, "getAllowEMS returned -9000", Toast.LENGTH_SHORT).show();
      }
   };

   /**
    * Flips the microphone policy. updateControlStates does not set this toggle, so it first shows
    * a policy-derived state after a successful click.
    */
   private final View.OnClickListener microphoneClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         if (LGTestActivity.this.devicePolicy == null) {
            return;
         }
         int result = LGTestActivity.this.devicePolicy.getAllowMicrophone();
         if (result != -9000) {
            boolean value = (result == 1);

            String logMessage;
            if (value) {
               LGTestActivity.this.devicePolicy.setAllowMicrophone(false);
               Toast.makeText(LGTestActivity.this.context, "setAllowMicrophone: false", Toast.LENGTH_SHORT).show();
               logMessage = "Disallow Microphone T_T";
            }
            else {
               LGTestActivity.this.devicePolicy.setAllowMicrophone(true);
               Toast.makeText(LGTestActivity.this.context, "setAllowMicrophone: true", Toast.LENGTH_SHORT).show();
               logMessage = "Allow Microphone ^^";
            }
            DebugLogger.logDebug("LG", logMessage);

            int check = LGTestActivity.this.devicePolicy.getAllowMicrophone();
            if (check != -9000) {
               LGTestActivity.this.microphoneToggle.setChecked(check == 1);
               return;
            }
         }
         Toast.makeText(LGTestActivity.this.context, "getAllowMicrophone returned -9000", Toast.LENGTH_SHORT).show();
      }
   };

   /**
    * Flips GPS location through locationManager rather than devicePolicy, so its null check tests
    * that manager.
    */
   private final View.OnClickListener gpsClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         if (LGTestActivity.this.locationManager == null) {
            return;
         }
         int result = LGTestActivity.this.locationManager.getAllowGpsLocation();
         if (result != -9000) {
            boolean value = (result == 1);

            String logMessage;
            if (value) {
               LGTestActivity.this.locationManager.setAllowGpsLocation(false);
               Toast.makeText(LGTestActivity.this.context, "setAllowGPS: false", Toast.LENGTH_SHORT).show();
               logMessage = "Disallow GPS T_T";
            }
            else {
               LGTestActivity.this.locationManager.setAllowGpsLocation(true);
               Toast.makeText(LGTestActivity.this.context, "setAllowGPS: true", Toast.LENGTH_SHORT).show();
               logMessage = "Allow GPS ^^";
            }
            DebugLogger.logDebug("LG", logMessage);

            int check = LGTestActivity.this.locationManager.getAllowGpsLocation();
            if (check != -9000) {
               LGTestActivity.this.gpsToggle.setChecked(check == 1);
               return;
            }
         }
         Toast.makeText(LGTestActivity.this.context, "getAllowGPS returned -9000", Toast.LENGTH_SHORT).show();
      }
   };

   /**
    * Flips wireless location through locationManager with the same pattern and -9000 fallback
    * toast.
    */
   private final View.OnClickListener wirelessClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         if (LGTestActivity.this.locationManager == null) {
            return;
         }
         int result = LGTestActivity.this.locationManager.getAllowWirelessLocation();
         if (result != -9000) {
            boolean value = (result == 1);

            String logMessage;
            if (value) {
               LGTestActivity.this.locationManager.setAllowWirelessLocation(false);
               Toast.makeText(LGTestActivity.this.context, "setAllowWireless: false", Toast.LENGTH_SHORT).show();
               logMessage = "Disallow Wireless T_T";
            }
            else {
               LGTestActivity.this.locationManager.setAllowWirelessLocation(true);
               Toast.makeText(LGTestActivity.this.context, "setAllowWireless: true", Toast.LENGTH_SHORT).show();
               logMessage = "Allow Wireless ^^";
            }
            DebugLogger.logDebug("LG", logMessage);

            int check = LGTestActivity.this.locationManager.getAllowWirelessLocation();
            if (check != -9000) {
               LGTestActivity.this.wirelessToggle.setChecked(check == 1);
               return;
            }
         }
         Toast.makeText(LGTestActivity.this.context, "getAllowWireless returned -9000", Toast.LENGTH_SHORT).show();
      }
   };

   /**
    * Flips tethering. After a successful re-read it also fills the read-only status field.
    */
   private final View.OnClickListener tetheringClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         if (LGTestActivity.this.devicePolicy == null) {
            return;
         }
         int result = LGTestActivity.this.devicePolicy.getAllowTethering();
         if (result != -9000) {
            boolean value = (result == 1);

            String logMessage;
            if (value) {
               LGTestActivity.this.devicePolicy.setAllowTethering(false);
               Toast.makeText(LGTestActivity.this.context, "setAllowTethering: false", Toast.LENGTH_SHORT).show();
               logMessage = "Disallow Tethering T_T";
            }
            else {
               LGTestActivity.this.devicePolicy.setAllowTethering(true);
               Toast.makeText(LGTestActivity.this.context, "setAllowTethering: true", Toast.LENGTH_SHORT).show();
               logMessage = "Allow Tethering ^^";
            }
            DebugLogger.logDebug("LG", logMessage);

            int check = LGTestActivity.this.devicePolicy.getAllowTethering();
            if (check != -9000) {
               LGTestActivity.this.tetheringToggle.setChecked(check == 1);

               // A third read of the policy chooses the status text: 1 gives "allowed", and any
               // other value, including -9000, gives "not allowed".
               String tetheringStatus = (LGTestActivity.this.devicePolicy.getAllowTethering() == 1 ? "allowed" : "not allowed");

               LGTestActivity.this.tetheringStatusField.setText(tetheringStatus);

               return;
            }
         }
         Toast.makeText(LGTestActivity.this.context, "getAllowTethering returned -9000", Toast.LENGTH_SHORT).show();
      }
   };

   /**
    * Flips the Wi-Fi policy. On success it enables the network inputs exactly when the re-read
    * value is 1, without changing the toggle's own enabled state.
    */
   private final View.OnClickListener wifiClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         if (LGTestActivity.this.wifiNetworkManager == null) {
            return;
         }
         int result = LGTestActivity.this.devicePolicy.getAllowWifi();
         if (result != -9000) {
            boolean value = (result == 1);

            String logMessage;
            if (value) {
               LGTestActivity.this.devicePolicy.setAllowWifi(false);
               Toast.makeText(LGTestActivity.this.context, "setAllowWifi: false", Toast.LENGTH_SHORT).show();
               logMessage = "Disallow Wifi T_T";
            }
            else {
               LGTestActivity.this.devicePolicy.setAllowWifi(true);
               Toast.makeText(LGTestActivity.this.context, "setAllowWifi: true", Toast.LENGTH_SHORT).show();
               logMessage = "Allow Wifi ^^";
            }
            DebugLogger.logDebug("LG", logMessage);

            int check = LGTestActivity.this.devicePolicy.getAllowWifi();
            if (check != -9000) {
               // For example, a re-read of 0 unchecks the toggle and disables the SSID, hidden,
               // security, key fields and the Add Network button, so no network can be added while
               // Wi-Fi is reported as off.
               boolean state = (check == 1);

               LGTestActivity.this.wifiToggle.setChecked(state);
               LGTestActivity.this.ssidField.setEnabled(state);
               LGTestActivity.this.hiddenSsidToggle.setEnabled(state);
               LGTestActivity.this.securitySpinner.setEnabled(state);
               LGTestActivity.this.preSharedKeyField.setEnabled(state);
               LGTestActivity.this.wepKeyField.setEnabled(state);
               LGTestActivity.this.addNetworkButton.setEnabled(state);
               return;
            }
         }
         Toast.makeText(LGTestActivity.this.context, "getAllowWifi returned -9000", Toast.LENGTH_SHORT).show();
      }
   };

   /**
    * Flips unknown-source installation with the branches written in the opposite order. Each -9000
    * read shows its own toast and then stops, and a successful re-read sets the toggle to check ==
    * 1.
    */
   private final View.OnClickListener unknownSourceClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         if (LGTestActivity.this.appPolicyManager == null) {
            return;
         }
         int result = LGTestActivity.this.appPolicyManager.getAllowUnknownSourceInstall();
         if (result == -9000) {
            Toast.makeText(LGTestActivity.this.context, "getAllowTUnknownSource returned -9000", Toast.LENGTH_SHORT).show();
         }
         else {
            boolean value = (result == 1);

            String logMessage;
            if (value) {
               LGTestActivity.this.appPolicyManager.setAllowUnknownSourceInstall(false);
               Toast.makeText(LGTestActivity.this.context, "setUnknownSourceInstallationPolicy: false", Toast.LENGTH_SHORT).show();
               logMessage = "Disallow unknown source installation";
            }
            else {
               LGTestActivity.this.appPolicyManager.setAllowUnknownSourceInstall(true);
               Toast.makeText(LGTestActivity.this.context, "setUnknownSourceInstallationPolicy: true", Toast.LENGTH_SHORT).show();
               logMessage = "Allow unknown source installation";
            }
            DebugLogger.logDebug("LG", logMessage);

            int check = LGTestActivity.this.appPolicyManager.getAllowUnknownSourceInstall();
            if (check == -9000) {
               Toast.makeText(LGTestActivity.this.context, "getAllowUnknownSource returned -9000", Toast.LENGTH_SHORT).show();
            }
            else {
               LGTestActivity.this.unknownSourceToggle.setChecked(check == 1);
            }
         }
      }
   };

   /**
    * Turns a spinner selection into a toast naming the chosen label. For example, position 1 shows
    * "Set Bluetooth: Audio Only".
    */
   public class BluetoothItemSelectedListener implements AdapterView.OnItemSelectedListener {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
         Toast.makeText(parent.getContext(), "Set Bluetooth: " + parent.getItemAtPosition(pos).toString(), Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onNothingSelected(AdapterView view) {
      }
   }
}
