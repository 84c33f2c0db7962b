/*
 * Handles dynamic form data held as dom4j XML. Several helpers parse form XML, all through
 * parseXml, to read attribute values from column elements. toXmlPayload unwraps a JSON envelope
 * and swaps the original and value attributes of each element. submitDocument serializes a
 * document and uploads it with OfflineUploader on a worker thread, deleting the record named by
 * setRecordId first and inserting an operation record when the uploader calls onRequestSaved.
 * queryModuleData, loadTsDataAsync and the submit callback report their outcome to the caller's
 * Handler as Message codes, and every background thread here shares the constructor's context and
 * handler.
 */
package com.talnodex.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.config.ModuleUtils;
import com.talnodex.dao.IMMessageInfo;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.remote.OfflineUploader.UploadListener;
import com.talnodex.util.CardTextUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.DbHelper;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 动态表单数据处理
 */
public class DynamicDataHandler {

    /**
     * Used by submit tasks on worker threads to delete the pending record and insert the new one.
     */
    public OperatorRecordDao recordDao = null;

    private Context context = null;
    private Handler handler = null;
    /**
     * Read by DocumentSubmitTask.run when it deletes the old record, so call setRecordId before
     * submitDocument if a particular row is to be removed.
     */
    private String recordId;
    private DbHelper settingsStore = null;

    public DynamicDataHandler(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        recordDao = new OperatorRecordDao(context);
        settingsStore = DbHelper.getInstance(this.context);
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    /**
     * 解析xml文本，不加载外部实体
     */
    private static Document parseXml(String xml) throws DocumentException {
        // Every parse in this class goes through this method, so each one gets the empty-text
        // resolver below for DTD and entity references.
        SAXReader reader = new SAXReader();
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return reader.read(new StringReader(xml));
    }

    public ArrayList<Element> parseXmlChildren(String xml) {
        // Holds only the root's direct children, in document order. A parse failure is logged and
        // leaves the list empty instead of throwing.
        ArrayList<Element> list = new ArrayList<Element>();
        try {
            Document document = parseXml(xml);
            Element root = document.getRootElement();
            Iterator<?> it = root.elementIterator();

            while (it.hasNext()) {
                Element curEle = (Element) it.next();
                list.add(curEle);
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return list;
    }

    public String findXmlValue(String xml, String xmlName) {
        try {
            Document document = parseXml(xml);
            Element root = document.getRootElement();
            Iterator<?> it = root.elementIterator();

            while (it.hasNext()) {
                Element curEle = (Element) it.next();
                // Only direct children are checked, and the first match wins. Precondition: each
                // child examined before a match carries metadata_column_code, because its value is
                // dereferenced directly.
                if (curEle.attributeValue("metadata_column_code").equals(xmlName)) {
                    return curEle.attributeValue("value");
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        // Reached when no child matches or the XML cannot be parsed.
        return "";
    }

    public String toXmlPayload(String xml) {
        /**
         * 交换<colum>的value和original属性
         */
        String assemblyXmlPayload = "";
        // The input is peeled one layer at a time: an optional params object, then optional
        // downlinkReqStr and uplinkStr strings, each parsed as a new JSON object, and finally
        // tsclientdata, which supplies the XML. For example
        // {"params":{"uplinkStr":"{\"tsclientdata\":\"<r/>\"}"}} ends with xml = <r/>. Any
        // JsonException or DocumentException is logged, and the result stays the empty string.
        try {
            JsonObject2 json = new JsonObject2(xml);
            if (json.has("params")) {
                json = json.getJSONObject("params");
            }
            if (json.has("downlinkReqStr")) {
                String jsonStr = json.getString("downlinkReqStr");
                json = new JsonObject2(jsonStr);
            }
            if (json.has("uplinkStr")) {
                String jsonStr = json.getString("uplinkStr");
                json = new JsonObject2(jsonStr);
            }
            if (json.has("tsclientdata")) {
                xml = json.getString("tsclientdata");
            }
            // If no tsclientdata key was found, xml still holds the original JSON text at this
            // point.
            Document document = parseXml(xml);
            Element root = document.getRootElement();
            swapOriginalAndValue(root);
            // asXML serializes the root element alone, without an XML declaration.
            assemblyXmlPayload = root.asXML();
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (JsonException ex) {
            ex.printStackTrace();
        }

        return assemblyXmlPayload;
    }

    /**
     * Swaps the two attributes on every descendant of e, depth first, but never on e itself. For
     * example <column original="a" value="b"/> becomes original="b" value="a".
     */
    private void swapOriginalAndValue(Element e) {
        Iterator<?> itor = e.elementIterator();
        while (itor.hasNext()) {
            Element element = (Element) itor.next();
            String org = element.attributeValue("original");
            String value = element.attributeValue("value");
            element.addAttribute("original", value);
            element.addAttribute("value", org);
            swapOriginalAndValue(element);
        }
    }

    /**
     * The "value" of the element of the form's XML whose metadata_column_code is columnCode
     * (searched at any depth); "" when there is none or the XML cannot be read.
     */
    public String getColumnValue(String xml, String columnCode) {
        try {
            // The XPath "//" searches the whole document, unlike findXmlValue, which checks only
            // the root's children. Single quotes are stripped from columnCode so it cannot end the
            // quoted literal, so "o'k" is matched as "ok".
            Iterator<?> it = parseXml(xml).getRootElement().selectNodes(
                    "//*[@metadata_column_code='" + columnCode.replace("'", "") + "']").iterator();
            if (it.hasNext()) {
                String value = ((Element) it.next()).attributeValue("value");
                return value == null ? "" : value;
            }
        } catch (Exception e) {
            // Catching Exception also covers a null columnCode, so that case also returns "".
            e.printStackTrace();
        }
        return "";
    }

    public ArrayList<HashMap<String, String>> parseXmlToMaps(String xml) {
        ArrayList<HashMap<String, String>> modleList = new ArrayList<HashMap<String, String>>();
        Document document;
        try {
            document = parseXml(xml);
            Element root = document.getRootElement();
            Iterator<?> it = root.elementIterator();

            while (it.hasNext()) {
                Element curEle = (Element) it.next();
                // One map per direct child, with the keys id, type, value, sumid and showsum. An
                // absent attribute is stored as a null value, which HashMap accepts.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("id", curEle.attributeValue("id"));
                map.put("type", curEle.attributeValue("type"));
                map.put("value", curEle.attributeValue("value"));
                map.put("sumid", curEle.attributeValue("sumid"));
                map.put("showsum", curEle.attributeValue("showsum"));
                modleList.add(map);
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return modleList;
    }

    public void submitDocument(final Document doc, String functionId) {
        // Returns at once. The upload and the final handler message happen on a new thread named
        // DynamicHandler.
        new Thread(new DocumentSubmitTask(doc, functionId), "DynamicHandler").start();
    }

    /**
     * The Runnable for one submission, and also the uploader's listener, so onRequestSaved records
     * the operation when the uploader calls it.
     */
    class DocumentSubmitTask implements UploadListener, Runnable {

        private Document document;
        private String functionType;

        public DocumentSubmitTask(Document doc, String functionType) {
            this.document = doc;
            this.functionType = functionType;
        }

        @Override
        public void run() {
            // A serialization failure is only logged: xmlString stays empty, and the upload below
            // still goes ahead with an empty tsclientdata.
            StringWriter s = new StringWriter();
            XMLWriter xmlWriter;
            String xmlString = "";
            try {
                xmlWriter = new XMLWriter(s);
                xmlWriter.write(this.document);
                xmlWriter.flush();
                xmlWriter.close();
                xmlString = s.toString();
                s.close();
            } catch (IOException e) {
                Logger.info("DynamicHandler", "doc write to string fail:" + document + " cause: "
                        + e.getCause());
            }
            RequestParams requestParams = new RequestParams();
            try {
                requestParams.put("deviceId", UserSession.getDeviceId(context));
                requestParams.put("tsclientdata", xmlString);
            } catch (Exception e) {
                Logger.info("DynamicHandler", "tsclientdata to json fail:" + xmlString + e.getCause());
            }
            // Removes the row for the outer recordId set through setRecordId. This happens before
            // uploading, whatever the upload's outcome.
            recordDao.delete(recordId);
            OfflineUploader offlineUploader = new OfflineUploader(context);
            offlineUploader.setUploadListener(this);
            // Blocks this worker thread until uploadSynchronous returns, so the 1048598 message
            // below is sent only afterwards.
            offlineUploader.uploadSynchronous(AppConfig.getDocumentSubmitUrl(), functionType, requestParams);
            handler.sendEmptyMessage(1048598);
        }

        /**
         * The recordId parameter shadows the outer field and is the id the uploader passes to
         * onRequestSaved. The record is stored with status "-1", type "2" and the module name of
         * functionType as its content.
         */
        private void recordDocumentOperation(long recordId, String functionType,
                String reqContent) {
            MyOperatorRecord record = new MyOperatorRecord();
            record.setContent(ModuleUtils.getModuleName(context, functionType));
            record.setCreatetime(String.valueOf(new Date().getTime()));
            record.setStatus("-1");
            record.setFunctionType(functionType);
            record.setRecordsId(String.valueOf(recordId));
            record.setType("2");
            record.setRequestData(reqContent);
            recordDao.insert(record);
            IMMessageInfo chatRecord = new IMMessageInfo();
            chatRecord.setDataType("xml");
            chatRecord.setFunctionType(functionType);
            try {
                // reqContent must be JSON holding params.tsclientdata. That text is turned into
                // display text by CardTextUtil and wrapped as {"tsclientdata": ...}. A
                // JsonException leaves the request content empty.
                JsonObject2 object = new JsonObject2(reqContent);
                String text = object.getJSONObject("params").get("tsclientdata").toString();
                String ret = CardTextUtil.toDisplayText(context, text);
                JsonObject2 storedContent = new JsonObject2();
                storedContent.put("tsclientdata", ret);
                chatRecord.setReqContent(storedContent.toString());
            } catch (JsonException e) {
                e.printStackTrace();
                chatRecord.setReqContent("");
            }
        }

        @Override
        public void onRequestSaved(int recordId, String functionType, String requestData) {
            recordDocumentOperation(recordId, functionType, requestData);
        }
    }

    /**
     * Response handler for queryModuleData. It keeps the request's code and moduleId so a
     * successful response can be saved under them.
     */
    private final class SubmitCallback extends ResponseHandler2 {
        private String code, moduleId;

        public SubmitCallback(String code, String moduleId) {
            this.code = code;
            this.moduleId = moduleId;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            // The response body reaches the caller as msg.obj, with what set to 1048593.
            Message msg = handler.obtainMessage();
            msg.obj = response;
            msg.what = 1048593;
            handler.sendMessage(msg);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            // The save runs on its own thread, so the 1048592 message can reach the handler before
            // saveHistoryDetail finishes.
            startTsSync(response, code, moduleId);
            Message msg = handler.obtainMessage();
            msg.obj = response;
            msg.what = 1048592;
            handler.sendMessage(msg);
        }
    }

    private void startTsSync(final String response, final String code, final String moduleId) {
        new Thread() {
            @Override
            public void run() {
                WorkHistoryLoader loader = new WorkHistoryLoader(context, handler);
                loader.saveHistoryDetail(response, code, moduleId);
            }
        }.start();
    }

    public void queryModuleData(String code, final String moduleId) {
        // Without a network no request is made and only a 1048595 message is sent. Otherwise the
        // post goes through the application-wide HttpClient, and SubmitCallback reports the
        // result.
        if (NetworkUtil2.isNetworkAvailable(context)) {
            HttpClient senderHttpClient = SOSApplication.getAppDataHolder();
            RequestParams params = new RequestParams();
            params.put("deviceId", UserSession.getDeviceId(context));
            params.put("moduleId", moduleId);
            params.put("code", code);
            senderHttpClient.post(context, AppConfig.getModuleDataUrl(), params, new SubmitCallback(code, moduleId));
        } else {
            Message msg = handler.obtainMessage();
            msg.what = 1048595;
            handler.sendMessage(msg);
        }
    }

    public void loadTsDataAsync(final String code, final String moduleId) {
        // Loads the history detail off the calling thread and delivers it as msg.obj with what set
        // to 1048608. The Handler receives it on its own looper thread.
        new Thread() {
            @Override
            public void run() {
                WorkHistoryLoader loader = new WorkHistoryLoader(context, handler);
                Message msg = handler.obtainMessage();
                msg.what = 1048608;
                msg.obj = loader.loadHistoryDetail(code, moduleId);
                handler.sendMessage(msg);
            }
        }.start();
    }
}
