package net.misara.merchant.service.express;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.List;

import net.misara.common.model.ExpressInfo;
import net.misara.common.model.ExpressInfo.ExpressType;
import net.misara.merchant.service.IExpressModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Courier tracking: GET express.query.url?no={express number}&type={express type}. The JSON
 * answer carries "code" (100 when the query succeeded), "error" (the provider's message) and
 * "data", the parcel's tracking events ({"time", "context"}).
 */
@Service
public class ExpressModule implements IExpressModule {

    private static final Logger logger = LoggerFactory.getLogger(ExpressModule.class);

    @Value("${express.query.url}")
    private String expressQueryUrl;

    private final RestTemplate restTemplate = new RestTemplate();

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * FLY is the only express type, so a number without a type is queried as FLY.
     */
    @Override
    public ExpressInfo queryExpress(String expressNo) {
        return queryExpress(expressNo, ExpressType.FLY);
    }

    /**
     * Returns null when the provider cannot be reached or its answer has no code.
     */
    @Override
    public ExpressInfo queryExpress(String expressNo, ExpressType expressType) {
        URI uri = UriComponentsBuilder.fromHttpUrl(expressQueryUrl)
                .queryParam("no", expressNo)
                .queryParam("type", expressType.name())
                .build().encode().toUri();
        try {
            JsonNode answer = restTemplate.getForObject(uri, JsonNode.class);
            if (answer == null || !answer.hasNonNull("code")) {
                logger.error("query express: no code in the answer. " + expressNo + " " + expressType + ", " + answer);
                return null;
            }
            ExpressInfo expressInfo = new ExpressInfo();
            expressInfo.setType(expressType);
            expressInfo.setCode(answer.get("code").asInt());
            expressInfo.setError(answer.hasNonNull("error") ? answer.get("error").asText() : null);
            if (answer.hasNonNull("data")) {
                expressInfo.setData(objectMapper.convertValue(answer.get("data"),
                        new TypeReference<List<ExpressInfo.Trace>>() { }));
            }
            return expressInfo;
        } catch (RestClientException e) {
            logger.error("query express failed. " + expressNo + " " + expressType + ", " + e.getMessage());
            return null;
        }
    }
}
