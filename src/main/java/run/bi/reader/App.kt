/*
 * Starts push set-up through EmasPush.init once the base Application has been created.
 */
package run.bi.reader

import android.app.Application

/** App 进程入口：启动时初始化推送。 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        EmasPush.init(this)
    }
}
