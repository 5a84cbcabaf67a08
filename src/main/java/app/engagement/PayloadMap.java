/*
 * A ValueMap whose putValue returns this same instance, so chained puts stay on it; it can start
 * empty or from an existing map.
 */
package app.engagement;

import com.gainsight.px.mobile.ValueMap;

import java.util.Map;

public class PayloadMap extends ValueMap
{

	@Override
	public ValueMap putValue( String key, Object value )
	{
		super.putValue( key, value );
		return this;
	}

	public PayloadMap()
	{
	}

	public PayloadMap( Map<String, Object> map )
	{
		super( map );
	}
}
