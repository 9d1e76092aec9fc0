/*
 * A Compose login form for delivery riders. It keeps the company code, rider code, PIN and a local
 * validation message as remembered state, and it cleans each field on every keystroke. It calls
 * onEnter only after its own checks pass. The labels, the corner radius and whether the company
 * code field appears all come from ApkRemoteConfigDto, with fixed fallback text whenever a
 * configured label is blank. The caller controls the busy spinner and can pass a server error,
 * which shows only while no local message is set.
 */
package com.zaldefen.delivery.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldefen.delivery.network.ApkRemoteConfigDto

/**
 * Renders the form. onCompanyCodeChanged receives each cleaned company code as it is typed.
 * onEnter receives the trimmed rider code and PIN, but only after both checks in the button
 * handler succeed.
 */
@Composable
fun RiderLoginScreen(
    config: ApkRemoteConfigDto = ApkRemoteConfigDto(),
    initialCompanyCode: String = "",
    onCompanyCodeChanged: (String) -> Unit = {},
    busy: Boolean = false,
    error: String? = null,
    onEnter: (code: String, pin: String) -> Unit,
) {
    // Keyed on initialCompanyCode, so a new value from the caller replaces whatever the user
    // typed. The rider code and PIN are not keyed and keep their text across recompositions.
    var companyCode by remember(initialCompanyCode) { mutableStateOf(initialCompanyCode) }
    var code by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    // Every field edit resets this to null, which lets the caller's error appear again below the
    // button.
    var localError by remember { mutableStateOf<String?>(null) }
    // Clamps the configured radius to the range 8 to 28: for example, 4 becomes 8 and 40 becomes
    // 28. The resulting shape is shared by all three fields and the button.
    val radius = config.buttonRadius.coerceIn(8, 28)
    val fieldShape = RoundedCornerShape(radius.dp)

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            config.appName.ifBlank { "OnDelivery" },
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Black,
            fontSize = 32.sp,
        )
        Text(
            config.subtitle.ifBlank { "MOTORIZADOS" },
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
            modifier = Modifier.padding(bottom = 32.dp),
        )

        // The company code field is built only when the config asks for it, so companyCode can
        // stay at its initial value and is never checked on submit.
        if (config.requireCompanyCode) {
            OutlinedTextField(
                value = companyCode,
                onValueChange = {
                    val clean = it.trim().uppercase().filter { ch -> ch.isLetterOrDigit() || ch == '-' }
                    companyCode = clean
                    localError = null
                    onCompanyCodeChanged(clean)
                },
                label = { Text("Código de empresa") },
                placeholder = { Text("EMPRESA") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                modifier = Modifier.fillMaxWidth(),
                shape = fieldShape,
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.2f),
                ),
            )
            Spacer(Modifier.height(14.dp))
        }

        OutlinedTextField(
            value = code,
            onValueChange = {
                code = it.trim().uppercase()
                localError = null
            },
            label = { Text("Código motorizado") },
            placeholder = { Text("MOTO-001") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
            modifier = Modifier.fillMaxWidth(),
            shape = fieldShape,
            colors = TextFieldDefaults.outlinedTextFieldColors(
                focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.2f),
            ),
        )
        Spacer(Modifier.height(14.dp))
        OutlinedTextField(
            value = pin,
            onValueChange = {
                pin = it.filter { ch -> ch.isDigit() }.take(6)
                localError = null
            },
            label = { Text("PIN") },
            placeholder = { Text("••••") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth(),
            shape = fieldShape,
            colors = TextFieldDefaults.outlinedTextFieldColors(
                focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.2f),
            ),
        )
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                val c = code.trim()
                val p = pin.trim()
                if (c.isBlank()) {
                    localError = "Ingresa tu código"
                    return@Button
                }
                if (p.length < 4) {
                    localError = "El PIN debe tener al menos 4 dígitos"
                    return@Button
                }
                onEnter(c, p)
            },
            enabled = !busy,
            shape = fieldShape,
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
        ) {
            // The spinner replaces the label for as long as busy is true.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = Color.White,
                )
            } else {
                Text(
                    config.loginCtaLabel.ifBlank { "Entrar y activar GPS" },
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        // A local validation message takes priority over the caller's error. For example, with a
        // server error set and a blank rider code, only "Ingresa tu código" is shown.
        val showErr = localError ?: error
        if (showErr != null) {
            Text(
                text = showErr,
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Medium,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(10.dp))
        }
        // The helper line is always shown and falls back to fixed text when the config value is
        // blank.
        Text(
            config.loginHelperText.ifBlank { "Pide tu código y PIN al operador (Panel → Motorizados)." },
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.58f),
            fontSize = 13.sp,
        )
    }
}
