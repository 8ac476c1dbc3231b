; Scripts for ScriptEngineTest.
global result 0
global after 0
global imm 0

func call 0
	push 7
	push "abc"
	callapi t.add           ; the test's host returns 7 + length of "abc"
	mov $result, R
	add $result, 1
	ret

func wait 0
	callapi wait            ; the owner suspends the script here
	mov $after, 1
	ret

func cross 0
	add $/test/other.s:score, 1
	ret

func immediate 0
	mov $imm, 5             ; the test makes the 5 an immediate (kind 19) operand
	ret
