-- Sample services for the HSQLDB server that stands in for the TCA application server: each
-- remote service is a stored procedure in database tca.
CREATE TABLE orders (id INTEGER PRIMARY KEY, customer VARCHAR(40), amount DECIMAL(10,2));
INSERT INTO orders VALUES (1, 'acme', 120.50);
INSERT INTO orders VALUES (2, 'acme', 80.00);
INSERT INTO orders VALUES (3, 'globex', 42.25);

-- Adds two numbers into the OUT parameter total.
CREATE PROCEDURE add_numbers(IN a INTEGER, IN b INTEGER, OUT total INTEGER)
  SET total = a + b
.;

-- Counts a customer's orders into n and returns those orders as a result set.
CREATE PROCEDURE customer_orders(IN customer_name VARCHAR(40), OUT n INTEGER)
  READS SQL DATA DYNAMIC RESULT SETS 1
  BEGIN ATOMIC
    DECLARE result CURSOR WITH RETURN FOR
      SELECT id, amount FROM orders WHERE customer = customer_name ORDER BY id;
    SET n = (SELECT COUNT(*) FROM orders WHERE customer = customer_name);
    OPEN result;
  END
.;
