/*
 * Builds one instance of each data service by hand and shares them through properties, with the
 * single SessionStore passed into every service that reads or writes session state. Kotlin runs
 * property initializers in declaration order, so each service must be declared after the ones it
 * takes.
 */
package com.dalrivo.shuiyue

import android.app.Application

import com.dalrivo.shuiyue.data.AdminApi
import com.dalrivo.shuiyue.data.ApiClient
import com.dalrivo.shuiyue.data.NodeManager
import com.dalrivo.shuiyue.data.Repository
import com.dalrivo.shuiyue.data.SessionStore
import com.dalrivo.shuiyue.data.SocialRepository
import com.dalrivo.shuiyue.data.UpdateManager

/** 简易依赖容器：无框架 DI。 */
class AppContainer(app: Application) {
    val session = SessionStore(app)
    val api = ApiClient(session)
    val repo = Repository(session, api)
    val nodes = NodeManager(session)
    val updates = UpdateManager(app, session, nodes)
    val admin = AdminApi(session, app)
    val social = SocialRepository(api)
}
