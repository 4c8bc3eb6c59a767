// Bank server stand-in: answers the two queries on localhost over the SM2 envelope, from JSON data
// (default stubs/bank-data.json): account number -> {"balance": {...}, "records": [...]}.
package bbgb;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Base64;

import kd.ebg.aqap.banks.bbgb.dc.services.utils.SecurityUtil;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BankServer {

    public static void main(String[] args) throws IOException {
        Properties settings = Gateway.settings();
        String file = args.length > 0 ? args[0] : "stubs/bank-data.json";
        start(Integer.parseInt(settings.getProperty("port")),
                JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), UTF_8)), settings);
    }

    public static HttpServer start(int port, JSONObject data, Properties settings) throws IOException {
        // The server listens only on the loopback address, so only clients on the same machine can
        // reach it, whereas the bank's own service is reached over the network.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ebank-customer/accountOverview/queryAccBaseInfo.do",
                exchange -> answer(exchange, data, settings, (account, request) -> account.get("balance")));
        server.createContext("/ebank-customer/accountDetailQuery/accountTranHistQuery.do",
                exchange -> answer(exchange, data, settings, BankServer::history));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, JSONObject data, Properties settings,
            BiFunction<JSONObject, JSONObject, Object> query) throws IOException {
        JSONObject body = JSON.parseObject(new String(ByteStreams.toByteArray(exchange.getRequestBody()), UTF_8));
        boolean knownCert = settings.getProperty("bankPublicSN").equals(body.getString("bankCertSN"));
        String plain = knownCert ? verified(body, settings) : null;
        JSONObject reply = new JSONObject().fluentPut("sys_code", "0").fluentPut("sys_msg", "success");
        if (!knownCert) {
            reply.fluentPut("sys_code", "1001").fluentPut("sys_msg", "unknown bankCertSN");
        } else if (plain == null) {
            reply.fluentPut("sys_code", "1002").fluentPut("sys_msg", "bad signature or ciphertext");
        } else {
            JSONObject request = JSON.parseObject(plain);
            JSONObject account = data.getJSONObject(request.getString("acctNo"));
            JSONObject inner = account == null
                    ? new JSONObject().fluentPut("ec", "2001").fluentPut("em", "unknown account")
                    : new JSONObject().fluentPut("ec", "0").fluentPut("data", query.apply(account, request));
            reply.put("data", SecurityUtil.encrypt(inner.toJSONString(), settings.getProperty("enterprisePublicKey")));
        }
        byte[] out = reply.toJSONString().getBytes(UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static String verified(JSONObject body, Properties settings) {
        try {
            String plain = SecurityUtil.decrypt(body.getString("ciphertext"), settings.getProperty("bankPrivateKey"));
            byte[] bytes = plain.getBytes(UTF_8);
            SM2Signer signer = new SM2Signer();
            signer.init(false, SecurityUtil.publicKey(settings.getProperty("enterprisePublicKey")));
            signer.update(bytes, 0, bytes.length);
            return signer.verifySignature(Base64.decode(body.getString("signData"))) ? plain : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JSONObject history(JSONObject account, JSONObject request) {
        List<Object> records = account.getJSONArray("records").stream().filter(record -> {
            String date = ((JSONObject) record).getString("tranDate");
            return date.compareTo(request.getString("startDate")) >= 0 && date.compareTo(request.getString("endDate")) <= 0;
        }).collect(Collectors.toList());
        int from = Math.min(request.getIntValue("turnPageBeginPos") - 1, records.size());
        int to = Math.min(from + request.getIntValue("turnPageShowNum"), records.size());
        return new JSONObject().fluentPut("turnPageTotalNum", String.valueOf(records.size()))
                .fluentPut("iTranHistInfoCopy", records.subList(from, to));
    }
}
