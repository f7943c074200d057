package com.renrolio.link.data

object AppSettings {
    // Read on each use, so a run can point the API at this machine with -Drenrolio.api.base.url=...
    val API_BASE_URL: String
        get() = System.getProperty("renrolio.api.base.url", "https://portal.example")
    const val PRODUCT_NAME = "Example Connect"
    const val TUNNEL_NAME = "ExampleConnect"
    const val APP_VERSION = "0.1.2"
}
