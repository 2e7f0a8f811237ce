/*
 * Keeps the current user properties in memory, seeded from the JSON saved under
 * LAST_USER_PROPERTY. applyChanges consumes the queued changes of a DomainEvent, validating and
 * applying each one, and rewrites the saved JSON from getSnapshot after every change. When
 * anything changed, it puts a fresh random snapshot id into the registry, and getSnapshot pairs
 * that id with a copy of the map.
 */
package io.selvedex.sdk.connection;

import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.domain.model.DomainEvent;
import io.selvedex.sdk.domain.model.SessionPayload;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.storage.KeyValueStore;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 로컬에 저장된 이전 유저 속성을 불러오고, snapshot 을 제공하고, 저장한다.
 * event 를 applyChanges 하면, 유저 속성의 상태가 갱신되고 변경 여부가 반환된다.
 */
public class UserPropertyStore implements UserPropertySnapshotProvider {

    public DataRegistry registry;

    public HashMap<String, Object> properties = new HashMap<String, Object>();

    public KeyValueStore storage;
    public MessageLogger logger;

    public UserPropertyStore(KeyValueStore storage, MessageLogger logger, DataRegistry registry) {

        this.storage = storage;
        this.logger = logger;
        this.registry = registry;

        // A missing entry starts with no properties, and a parse failure is logged and leaves the
        // map empty.
        String lastValue = storage.getString("LAST_USER_PROPERTY");
        if(lastValue != null) {
            try {
                JSONObject json = new JSONObject(lastValue);
                Iterator iterator = json.keys();

                while(iterator.hasNext()) {
                    String key = iterator.next().toString();
                    Object value = json.get(key);
                    properties.put(key, value);
                }
            } catch (Exception e) {
                logger.logError(e.toString());
            }
        }

    }

    /**
     * 현재 유저 속성을 스냅샷으로 만들어 반환함.
     * @return 유저 속성 스냅샷
     */
    @Override
    public SessionPayload getSnapshot() {

        // A new map is filled so that later puts and removes on properties do not show up in a
        // snapshot already returned.
        HashMap<String, Object> snapshot = new HashMap<>();

        for(String key : this.properties.keySet()) {
            snapshot.put(key, this.properties.get(key));
        }

        return new SessionPayload(registry.getString(DataKey.STRING_USER_SNAPSHOT_ID, null), snapshot);
    }

    /**
     * 변경사항 적용.
     * @param event 적용할 변경사항
     * @return 유저 속성이 바뀌었으면 true
     */
    public Boolean applyChanges(DomainEvent event) {
        boolean hasUserPropertyChanged = false;
        // poll empties the event's queue, so applying the same event again changes nothing.
        while(!event.changes.isEmpty()) {
            DomainEvent.Change change = event.changes.poll();

            boolean isChanged = false;
            boolean isValidApply = true;

            if(CommonUtils.isNullOrEmpty(change.key)) {
                logger.logWarning(String.format("UserProperty Key 에는 빈값이나 null을 사용할 수 없습니다. 호출은 무시됩니다. Input key : %s", change.key));
                isValidApply = false;
            }

            // key 에 "-" 사용금지, "_" 로 바꿔서 저장하도록
            if(isValidApply && change.key.contains("-")) {
                logger.logWarning(String.format("UserProperty Key 에는 \"-\"를 사용할 수 없습니다. \"_\"으로 대체하여 저장하겠습니다. Input key : %s", change.key));
                change.key = change.key.replace('-', '_');
            }

            if(isValidApply && change.key.length() > 50) {
                logger.logWarning(String.format("UserProperty Key 는 50자를 넘을 수 없습니다. 호출은 무시됩니다. Input key : %s", change.key));
                isValidApply = false;
            }

            // Allowed characters are lowercase letters, digits, "_" and ":". "UserTier" is
            // rejected, since the check is case-sensitive and no lowercasing is tried.
            if(isValidApply && !Pattern.matches("^[a-z0-9_:]*$", change.key)) {
                logger.logWarning(String.format("UserProperty Key 는 소문자 알파벳과 숫자만 사용할 수 있습니다. 호출은 무시됩니다. Input key : %s", change.key));
                isValidApply = false;
            }

            if(isValidApply) {
                switch (change.type) {
                    case PUT:
                        // PUT counts as a change only when the key is new or the value differs by
                        // equals. Putting 5 over an existing 5 leaves isChanged false.
                        if(!properties.containsKey(change.key) || !properties.get(change.key).equals(change.value)) {
                            properties.put(change.key, change.value);
                            isChanged = true;
                        }
                        break;

                    case UNSET:
                        if(properties.containsKey(change.key)) {
                            properties.remove(change.key);
                            isChanged = true;
                        }
                        break;
                }
            }

                // The saved JSON is rewritten after every change, including rejected or no-op
                // ones, so storage matches the map at each step.
                try {
                    storage.putString("LAST_USER_PROPERTY" ,this.getSnapshot().getJson().toString());
                } catch (JSONException e) {
                    logger.logError(e.toString());
                }

                if(isChanged) {
                    hasUserPropertyChanged = true;
                }
        }

        // 유저 속성이 바뀌었으면
        if(hasUserPropertyChanged) {
            // The new id is written only after the loop, so the snapshots built inside the loop
            // still carry the id the registry held before.
            registry.put(new DataUnit(DataKey.STRING_USER_SNAPSHOT_ID, UUID.randomUUID().toString(), 5, UserPropertyStore.class.getName(), true));
        }

        return hasUserPropertyChanged;
    }

}
