/*
 * Holds the backend status reported by an appliance port. Each field is bound to its JSON key by
 * @SerializedName, which lets Java names differ from keys such as "dcs-state". Everything is
 * read-only except the DCS flag, which has a setter.
 */
package com.philips.cdp.dicommclient.port.common;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.philips.cdp2.commlib.core.port.PortProperties;

import java.util.List;

@SuppressWarnings("unused")
public class BackendPortProperties implements PortProperties {

    @SerializedName("clientversion")
	private String clientversion;

    @SerializedName("dcs-state")
	private String dcsstate;

    @SerializedName("error")
	private List<BackendError> error;

    @SerializedName("lastsignon")
	private String lastsignon;

    @SerializedName("url")
	private String url;

    /**
     * Starts true, so the flag stays enabled when the field is never assigned.
     */
    @SerializedName("dcsenabled")
    private boolean dcsenabled = true;

	public String getClientVersion() {
		return this.clientversion;
	}

	public String getDcsState() {
		return this.dcsstate;
	}

	public List<BackendError> getError() {
		return this.error;
	}

	public String getLastSignon() {
		return this.lastsignon;
	}

	public String getUrl() {
		return this.url;
	}

    public boolean isDcsEnabled() {
        return dcsenabled;
    }

    public void setDcsEnabled(boolean enabled) {
        this.dcsenabled = enabled;
    }

    @Keep
	public static class BackendError {
		private Integer code;
		private Integer method;
		private String time;

		public Integer getCode() {
			return code;
		}

		public Integer getMethod() {
			return method;
		}

		public String getTime() {
			return time;
		}
	}
}
