package com.evbetia.player.app.store.pricer;

import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.store.pricer.model.BarcodeLinkData;
import com.evbetia.player.app.store.pricer.model.Item;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;
import com.evbetia.player.model.script.ValueNode;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.util.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Shows the items that the Pricer in-store server links to a barcode. The barcode is the screen
 * property "barcode" (set by the screen or by an event's data). Polled every 500 ms, it asks the
 * server at getPricerInegrationHost() when the barcode changes and again every minute, with a
 * SOAP call whose answer is read into BarcodeLinkData, and puts the linked items, in the form of
 * Item.toJson, into the screen property "pricerItems" as an array.
 * The SOAP service path, namespace and operation below are assumptions, to be checked against
 * the server.
 */
public class PricerProvider extends Loggable implements Runnable {

    static final String BARCODE_PROPERTY = "barcode";
    static final String ITEMS_PROPERTY = "pricerItems";
    static final long REFRESH_INTERVAL = 60000;
    static final int TIMEOUT = 10000;

    static final String SOAP_SERVICE_PATH = "/InstoreService/services/PublicService";
    static final String SOAP_NAMESPACE = "http://public.service.instore.pricer.se";
    static final String SOAP_GET_BARCODE_LINKS = "getBarcodeLinks";

    private final IAppContext appContext;

    private String lastBarcode;
    private long lastRequestTime;

    public PricerProvider(IAppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public void run() {
        try {
            String host = appContext.getSharedStore().getPricerInegrationHost();
            String barcode = getBarcode();
            if (StringUtils.isEmpty(host) || StringUtils.isEmpty(barcode)) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            if (barcode.equals(lastBarcode) && now - lastRequestTime < REFRESH_INTERVAL) {
                return;
            }
            // Taken before the call, so a failing server is asked again only after the interval.
            lastBarcode = barcode;
            lastRequestTime = now;

            JsonArray items = new JsonArray();
            for (Item item : getLinkedItems(host, barcode)) {
                items.add(Strings.GSON.toJsonTree(item.toJson()));
            }
            logInfo("PricerProvider - " + items.size() + " items linked to barcode " + barcode);

            JsonObject properties = new JsonObject();
            properties.add(ITEMS_PROPERTY, items);
            appContext.getRemoteEventPropertiesStore().onRemoteEventReceived(properties);
        } catch (Exception e) {
            logError("PricerProvider - cannot get the items from the pricer server", e);
        }
    }

    /** @return the first non-empty "barcode" of the screen properties, or null */
    private String getBarcode() {
        RemoteEventPropertiesStore store = appContext.getRemoteEventPropertiesStore();
        for (ValueTree properties : new ArrayList<>(store.getScreenProperties())) {
            ValueNode barcode = properties.getChild(BARCODE_PROPERTY);
            if (barcode != null && !StringUtils.isEmpty(barcode.getStringValue())) {
                return barcode.getStringValue();
            }
        }
        return null;
    }

    private List<Item> getLinkedItems(String host, String barcode) throws Exception {
        SoapObject request = new SoapObject(SOAP_NAMESPACE, SOAP_GET_BARCODE_LINKS);
        request.addProperty("barcode", barcode);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);

        new HttpTransportSE(StringUtils.removeEnd(host, "/") + SOAP_SERVICE_PATH, TIMEOUT)
                .call(SOAP_NAMESPACE + "/" + SOAP_GET_BARCODE_LINKS, envelope);

        // Every complex part of the answer is one barcode link.
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < ((SoapObject) envelope.bodyIn).getPropertyCount(); i++) {
            PropertyInfo link = ((SoapObject) envelope.bodyIn).getPropertyInfo(i);
            if (link.getValue() instanceof SoapObject) {
                items.addAll(new BarcodeLinkData((SoapObject) link.getValue()).getLinkedItems());
            }
        }
        return items;
    }
}
