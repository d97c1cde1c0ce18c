/** Tests create the Application themselves, after SoLoader is set to test mode (Fresco needs it). */
@LazyApplication(LazyLoad.ON)
package com.ixsania;

import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
