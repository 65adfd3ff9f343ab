package app.base;

import com.orm.SugarRecord;

/**
 * Base of the stored entities: a Sugar ORM record with its row id.
 */
public class BaseModel extends SugarRecord {
}
