/*
 * Runs the Cordova activity's own setup first, then loads the launch URL that setup has read.
 */
package org.apache.cordova.core;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/*
* 应用入口，加载 config.xml 中的启动页
*/
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
