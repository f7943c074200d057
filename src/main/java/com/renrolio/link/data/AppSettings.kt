package com.renrolio.link.data

object AppSettings {
    const val API_BASE_URL = "https://portal.example"
    const val PRODUCT_NAME = "Example Connect"
    const val TUNNEL_NAME = "ExampleConnect"
    const val APP_VERSION = "0.1.2"
}
