// Stands in for the host gateway that loads the plug-in: fills the request context's bank
// parameters from stubs/bbgb.properties, runs one query against the bank and prints its result.
package bbgb;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.ebg.aqap.banks.bbgb.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.bbgb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.model.bank.BankAcnt;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Gateway {

    public static void main(String[] args) throws IOException {
        Properties settings = settings();
        RequestContextUtils.setBankParameters(settings);
        String bankUrl = settings.getProperty("bankUrl");
        try {
            Object result = "balance".equals(args[0]) ? balance(bankUrl, args[1])
                    : detail(bankUrl, args[1], LocalDate.parse(args[2]), LocalDate.parse(args[3]));
            System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat));
        } catch (RuntimeException | IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    public static Properties settings() throws IOException {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/bbgb.properties"))) {
            settings.load(reader);
        }
        return settings;
    }

    public static BalanceInfo balance(String bankUrl, String accNo) throws IOException {
        BankBalanceRequest request = new BankBalanceRequest(new BankAcnt(accNo, null, null));
        BalanceImpl balance = new BalanceImpl();
        ConnectionFactory factory = new ConnectionFactory();
        balance.configFactory(factory);
        return balance.parse(request, post(bankUrl, factory, balance.pack(request))).getBalances().get(0);
    }

    public static List<DetailInfo> detail(String bankUrl, String accNo, LocalDate from, LocalDate to)
            throws IOException {
        BankDetailRequest request = new BankDetailRequest(new BankAcnt(accNo, null, null), from, to);
        DetailImpl detail = new DetailImpl();
        ConnectionFactory factory = new ConnectionFactory();
        detail.configFactory(factory);
        List<DetailInfo> details = new ArrayList<>();
        do {
            details.addAll(detail.parse(request, post(bankUrl, factory, detail.pack(request))).getDetails());
        } while (detail.isSupportPage() && !detail.isLastPage());
        return details;
    }

    private static String post(String bankUrl, ConnectionFactory factory, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(bankUrl + factory.getUri()).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        factory.getHttpHeaders().forEach(connection::setRequestProperty);
        connection.getOutputStream().write(body.getBytes(UTF_8));
        return new String(ByteStreams.toByteArray(connection.getInputStream()), UTF_8);
    }
}
