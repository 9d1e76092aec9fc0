package com.zaldefen.delivery.network

/**
 * Configuración remota de la app, usada para personalizar la interfaz.
 */
data class ApkRemoteConfigDto(
    val appName: String = "AlphaDelivery",
    val subtitle: String = "MOTORIZADOS",
    val themeMode: String = "dark",
    val primaryColor: String = "#0A84FF",
    val secondaryColor: String = "#64D2FF",
    val backgroundColor: String = "#0A0E1A",
    val surfaceColor: String = "#1A2035",
    val buttonRadius: Int = 14,
    val loginCtaLabel: String = "Entrar y activar GPS",
    val loginHelperText: String = "Pide tu código y PIN al operador (Panel → Motorizados).",
    val bannerMessage: String = "",
    val requireCompanyCode: Boolean = true,
    val gpsIntervalSeconds: Int = 10,
    val pollAssignmentsSeconds: Int = 8,
    val showDeliveryFee: Boolean = true,
    val showCustomerPhone: Boolean = true,
    val showNavigationButton: Boolean = true,
    val showOnlineToggle: Boolean = true,
    val versionName: String = "1.2.0",
    val versionCode: Int = 3,
    val minSupportedVersionCode: Int = 1,
    val releaseNotes: String = ""
)
